/*
 * Runs a check of an HBase client against a live cluster and yields an exit code. call() may first
 * log in with Kerberos. Then, acting as the HBase superuser, it polls the region servers, does a
 * create, put, scan and delete round trip on a pre-split table, and reads the replication peers.
 * If asked, it also runs timeout checks against a local process. Every check writes failures into
 * the shared result field, and pollRegionServers fills the maps that printResults prints once
 * call() has returned. All connection settings come from getHBaseConnSpec, which adds fixed RPC
 * timeout and retry values on top of the cluster configuration.
 */
package systest.cdhclient.hbase;

import com.cloudera.cmf.Utf8Utils;
import com.cloudera.cmf.cdhclient.CdhContext;
import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.cloudera.cmf.cdhclient.CdhHbaseObjectFactory;
import com.cloudera.cmf.cdhclient.CdhVersion;
import com.cloudera.cmf.cdhclient.common.hbase.ClusterStatus;
import com.cloudera.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HRegionInfo;
import com.cloudera.cmf.cdhclient.common.hbase.HRegionInterface;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;
import com.cloudera.cmf.cdhclient.common.hbase.MasterNotRunningException;
import com.cloudera.cmf.cdhclient.common.hbase.RegionLoad;
import com.cloudera.cmf.cdhclient.common.hbase.Result;
import com.cloudera.cmf.cdhclient.common.hbase.ResultScanner;
import com.cloudera.cmf.cdhclient.common.hbase.Scan;
import com.cloudera.cmf.cdhclient.common.hbase.ServerName;
import com.cloudera.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

import systest.cdhclient.CdhClientTest;
import systest.cdhclient.CdhClientTestUtil;

public class HBaseClientTest implements CdhClientTest {

  /**
   * getHBaseConnSpec writes these two values into every connection spec. Their product plus 1000
   * sets the pause before the RPC timeout loop: 3000 * 3 + 1000 = 10000 ms.
   */
  protected static final int RPC_TIMEOUT_MS = 3000;
  protected static final int CLIENT_RETRIES = 3;
  private static final String TEST_COLUMN_FAMILY = "f1";
  private static final String TEST_TABLE_NAME = "systest0";
  /**
   * The four split keys give the test table five regions. Each key is also written as a row whose
   * value is the key itself, so the scan expects exactly these keys, in this order.
   */
  private static final byte[][] TEST_REGION_SPLITS = new byte[][]{
      Utf8Utils.getBytes("10"), Utf8Utils.getBytes("20"), Utf8Utils.getBytes("30"), Utf8Utils
      .getBytes("40")};
  /**
   * Stays 0 until a check fails. It becomes -1 for connection, login or timeout failures and 1 for
   * table or replication-peer problems, and a later failure overwrites an earlier code.
   */
  private int result;
  private final boolean isSecurityEnabled;
  private final CdhVersion cdhVersion;
  private final Map<String, String> hbaseConf;

  /**
   * Keyed by server and filled by pollRegionServers. Each poll replaces the entries of the servers
   * it sees but does not remove servers that are no longer reported.
   */
  private final Map<ServerName, Collection<RegionLoad>> regionsLoad;
  private final Map<ServerName, List<HRegionInfo>> hregionsInfo;
  private String activeMasterHostname;

  private final String pwd;
  /**
   * Gates both testTimeout and rpcTimeoutTestLoop.
   */
  private final boolean runTimeoutTests;

  public HBaseClientTest(boolean isSecurityEnabled, CdhVersion cdhVersion,
      Map<String, String> hbaseConf, String pwd, boolean runTimeoutTests) {
    this.isSecurityEnabled = isSecurityEnabled;
    this.cdhVersion = cdhVersion;
    this.hbaseConf = hbaseConf;
    this.regionsLoad = new HashMap<ServerName, Collection<RegionLoad>>();
    this.hregionsInfo = new HashMap<ServerName, List<HRegionInfo>>();
    this.activeMasterHostname = "";
    this.pwd = pwd;
    this.runTimeoutTests = runTimeoutTests;
  }

  @Override
  public Integer call() {
    // This one spec is used by every check except testTimeout, which builds its own.
    final ImmutableMap<String, String> conf = getHBaseConnSpec();
    System.out.println("Running hbase test with configuration: " + conf.toString());
    try {
      if (isSecurityEnabled) {
        // The login has to come before getSuperUser, because in secure mode the proxy user is
        // built on top of the current, logged-in user.
        CdhClientTestUtil.kerberosLogin(getFactory(),
            hbaseConf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY),
            hbaseConf.get(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY));
      }
      getSuperUser(conf).doAs(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws Exception {
          // pollRegionServers and the RPC timeout loop share this connection. The table and
          // replication checks open their own from the same spec.
          HConnection conn = getHbaseObjectFactory().getConnection(conf);
          pollRegionServers(conn);
          testTableOperations(conf);
          testListingReplicationPeers(conf);

          // The timeout checks run only when asked for and when nothing so far has recorded -1. A
          // table check that set 1 does not stop them, and a passing timeout check keeps that 1.
          if (result != -1 && runTimeoutTests) {
            int timeoutResult = testTimeout(hbaseConf, pwd);
            if (0 != timeoutResult) {
              result = timeoutResult;
            }
            // Runs even when testTimeout failed. An exception from any of its polls leaves doAs
            // and is handled by the catch blocks below.
            rpcTimeoutTestLoop(conn);
          }

          return null;
        }
      });
    } catch (RuntimeException rte) {
      System.err.println("Failed to connect to ZK: " + rte);
      result = -1;
    } catch (IOException e) {
      System.err.println("Failed to connect to Master: " + e.toString());
      result = -1;
    } catch (InterruptedException e) {
      System.err.println("Failed to connect to Master. Interrupted.");
      result = -1;
    }

    return result;
  }

  /**
   * Waits 10000 ms, then polls ten times and prints how long each poll took. The times are only
   * reported, never judged. If a poll throws, the finally block still prints its time and then the
   * exception ends the loop.
   */
  private void rpcTimeoutTestLoop(HConnection conn) throws InterruptedException, IOException {
    System.out.println("=========================================================");
    System.out.println("====     Running RPC timeout test. Prepare yourself. ====");
    System.out.println("=========================================================");

    // sleep before first call
    Thread.sleep(RPC_TIMEOUT_MS * CLIENT_RETRIES + 1000);

    // Try to call the server repeatedly
    for (int ii = 1; ii <= 10; ++ii) {
      Instant start = new Instant();
      System.out.println("Polling hbase for the " + ii + " time.");
      try {
        pollRegionServers(conn);
      } finally {
        Instant end = new Instant();
        Duration timeout = new Duration(start.getMillis(), end.getMillis());
        System.out
            .println(
                "Poll loop took " + Long.toString(timeout.getMillis()) + "ms to complete.");
      }
    }
  }

  /**
   * CDH5, CDH6 and CDH7 all go to testTimeoutCdh4. Any other version throws IllegalStateException,
   * which call() catches as a RuntimeException and records as -1.
   */
  private int testTimeout(Map<String, String> hbaseConf, String pwd)
      throws IOException, InterruptedException {
    switch (cdhVersion) {
      case CDH5:
      case CDH6:
      case CDH7:
        return testTimeoutCdh4(hbaseConf, pwd);
      default:
        throw new IllegalStateException("Unsupported CDH version: " + cdhVersion);
    }
  }

  /**
   * Starts a local process on port 56789 and points the ZooKeeper quorum at it, then expects the
   * request for the active master to fail with MasterNotRunningException between 1000 and 10000 ms
   * after start. An exception after 4200 ms returns 0, and one after 12000 ms returns -1. A null
   * connection, a normal return or any other throwable also returns -1.
   */
  private int testTimeoutCdh4(Map<String, String> hbaseConf, String pwd)
      throws IOException, InterruptedException {

    int serverPort = 56789; // port of the local timeout server
    int serverSleepTime = 20; // # of seconds to sleep the server connection

    // Create a manual hbase conf
    Map<String, String> config = Maps.newHashMap();
    // The quorum and client port send all ZooKeeper traffic to the local process. The 1000 ms
    // session timeout and zero retries keep the failure inside the expected window.
    config.put("hbase.zookeeper.quorum", "127.0.0.1");
    config.put("hbase.zookeeper.property.clientPort", Integer.toString(serverPort));
    config.put("zookeeper.session.timeout", "1000");
    config.put("zookeeper.recovery.retry", "0");
    config.put("zookeeper.recovery.retry.intervalmill", "1000");

    int expectedMaxTimeout = 10 * 1000;
    int expectedMinTimeout = 1000;

    // Measure the time it takes for hbase api to return
    Instant start = new Instant();
    Process timeoutSrv = null;
    // The keys in config override the cluster configuration, but the RPC timeout and retry count
    // are still forced by getHBaseConnSpec.
    ImmutableMap<String, String> timeoutConfig = getHBaseConnSpec(config);
    try {

      timeoutSrv = CdhClientTestUtil.runTimeoutServer(pwd, serverPort, serverSleepTime);
      HConnection hbaseConn = getHbaseObjectFactory().getConnection(timeoutConfig);
      if (null == hbaseConn) {
        Instant end = new Instant();
        Duration timeout = new Duration(start.getMillis(), end.getMillis());
        System.err.println("Timeout test failed. getConnection returned null after " + Long
            .toString(timeout.getMillis()));
        return -1;
      }
      Instant end = new Instant();
      Duration getConnTimeout = new Duration(start.getMillis(), end.getMillis());
      System.out
          .println("getConnection returned after " + Long.toString(getConnTimeout.getMillis()));

      // Getting past this call means the client reached a master despite the local process, which
      // counts as a failure.
      hbaseConn.getAdmin().getActiveMasterHostname();
      end = new Instant();
      Duration timeout = new Duration(start.getMillis(), end.getMillis());
      System.err.println("Timeout test failed. getConnection returned successfully after " + Long
          .toString(timeout.getMillis()));
      return -1;
    } catch (MasterNotRunningException ex) {

      Instant end = new Instant();
      Duration timeout = new Duration(start.getMillis(), end.getMillis());

      if (timeout.getMillis() > expectedMaxTimeout || timeout.getMillis() < expectedMinTimeout) {
        System.err.println("Timeout test failed. Expected to wait up to " + Integer
            .toString(expectedMaxTimeout) + "ms and at least " + Integer.toString(expectedMinTimeout)
            + "ms but waited " + Long.toString(timeout.getMillis()) + "ms.");
        return -1;
      }
      System.out.println("Timeout test succeeded. Expected to wait up to " + Integer
          .toString(expectedMaxTimeout) + "ms and waited " + Long.toString(timeout.getMillis())
          + "ms.");
      return 0;
    } catch (Throwable ex) {
      System.err.println("Timeout test failed with an unexpected exception " + ex);
      return -1;
    } finally {

      // Whichever path was taken, a process that was started is handed to waitForProcess before
      // the method returns.
      if (null != timeoutSrv) {
        CdhClientTestUtil.waitForProcess(timeoutSrv);
      }
    }
  }

  /**
   * An IOException from any call ends the poll partway, leaving the maps updated only for the
   * servers handled so far.
   */
  private void pollRegionServers(HConnection conn) throws IOException {
    this.activeMasterHostname = conn.getAdmin().getActiveMasterHostname();
    ClusterStatus status = conn.getAdmin().getClusterStatus();
    for (ServerName servername : status.getServers()) {
      HRegionInterface hregion = conn.getAdmin().getHRegionConnection(servername);
      List<HRegionInfo> regions = hregion.getOnlineRegions();
      Collection<RegionLoad> regionsLoad = status.getRegionsLoad(servername);
      this.hregionsInfo.put(servername, regions);
      this.regionsLoad.put(servername, regionsLoad);
    }
  }


  /**
   * Any failed expectation sets result to 1. Each finally block disables and deletes the table and
   * closes the table and admin, even when a put or scan throws.
   */
  private void testTableOperations(final ImmutableMap<String, String> conf) throws IOException {
    // Basic HBase operations: create a table, add a few records,
    // scan them back and then delete the table

    HBaseAdmin admin = getHbaseObjectFactory().getConnection(conf).getAdmin();
    try {
      // A table left over from an earlier run must be disabled before it can be deleted, and it
      // must be gone before createTable.
      if (admin.tableExists(TEST_TABLE_NAME)) {
        System.out.println("WARNING: Table '" + TEST_TABLE_NAME + "' left  from previous test.");
        admin.disableTable(TEST_TABLE_NAME);
        admin.deleteTable(TEST_TABLE_NAME);
      }


      admin.createTable(TEST_TABLE_NAME, TEST_COLUMN_FAMILY, TEST_REGION_SPLITS);
      try {
        HTable table = getHbaseObjectFactory()
            .createTable(conf, TEST_TABLE_NAME.getBytes("UTF-8"));
        try {

          // Add a row to each region
          for (byte[] key : TEST_REGION_SPLITS) {
            // The row key is the split key, with family f1, an empty qualifier, and the key again
            // as the value.
            table.put(key, TEST_COLUMN_FAMILY.getBytes("UTF-8"), "".getBytes("UTF-8"), key);
          }

          // Scan each region (find a row we just added)
          List<HRegionInfo> regions = table.getRegions();
          int regionSplitIdx = 0;
          for (HRegionInfo region : regions) {
            Scan scan = new Scan(region.getStartKey(), region.getEndKey());

            scan.setBatch(1); // 1 column
            scan.setCacheBlocks(false); // don't pollute
            scan.setKeyOnlyFilter(true); // only keys
            ResultScanner rs = table.getScanner(scan);
            try {
              Result r = rs.next();
              // There should be a row in each region
              if (null != r) {
                byte[] expectedRow = TEST_REGION_SPLITS[regionSplitIdx++];
                if (!Arrays.equals(r.getRow(), expectedRow)) {
                  System.out.println("Unexpected row key: " + new String(r.getRow(), "UTF-8"));
                  this.result = 1;
                }
              }
            } finally {
              rs.close();
            }
          }

          // all row keys should have matched
          if (regionSplitIdx != TEST_REGION_SPLITS.length) {
            System.out.println("Didn't find all expected rows.");
            this.result = 1;
          }
        } finally {
          table.close();
        }
      } finally {
        admin.disableTable(TEST_TABLE_NAME);
        admin.deleteTable(TEST_TABLE_NAME);
      }
    } finally {
      admin.close();
    }
  }

  /**
   * Only checks that counting and listing peers succeed; both results are discarded. An exception
   * from createReplicationAdmin is not caught here, and call() records it as -1.
   */
  private void testListingReplicationPeers(final ImmutableMap<String, String> conf)
      throws IOException {
    HBaseReplicationAdmin admin = getHbaseObjectFactory().createReplicationAdmin(conf);
    try {
      admin.getPeersCount();
      admin.listPeers();
    } catch (Exception ex) {
      System.out.println("Exception getting replication peers.");
      this.result = 1;
    } finally {
      admin.close();
    }
  }

  private CdhHbaseObjectFactory getHbaseObjectFactory() {
    return CdhContext.getCurrentContext().getHbaseFactory();
  }

  private CdhHadoopObjectFactory getFactory() {
    return CdhContext.getCurrentContext().getHadoopFactory();
  }

  /**
   * In secure mode the superuser is the part of the regionserver principal before the first "/",
   * so "hbase/host@REALM" gives "hbase". That user is proxied through the current logged-in user.
   * A missing principal key raises a RuntimeException, which call() records as -1.
   */
  private UserGroupInformation getSuperUser(Map<String, String> conf) throws IOException {
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();
    if (isSecurityEnabled) {
      String hbaseSuperUser = conf.get("hbase.regionserver.kerberos.principal")
          .split("/")[0];
      System.out.println(
          String.format("Creating proxy user for '%s' superuser", hbaseSuperUser));
      return factory.createProxyUser(hbaseSuperUser, factory.getCurrentUser());
    } else {
      System.out.println("Creating remote user for 'hbase' superuser");
      return factory.createRemoteUser("hbase");
    }
  }

  /**
   * Later writes win: the copied cluster configuration comes first, then the extra keys, then the
   * fixed timeout and retry values, then Kerberos authentication when security is on.
   * this.hbaseConf itself is left unchanged.
   */
  protected ImmutableMap<String, String> getHBaseConnSpec(Map<String, String> extraConfig) {
    Map<String, String> baseConf = Maps.newHashMap(this.hbaseConf);
    baseConf.putAll(extraConfig);
    baseConf.put("hbase.rpc.timeout", Integer.toString(RPC_TIMEOUT_MS));
    baseConf.put("hbase.client.retries.number", Integer.toString(CLIENT_RETRIES));
    if (isSecurityEnabled) {
      baseConf.put("hadoop.security.authentication", "kerberos");
    }
    return ImmutableMap.<String, String>builder()
        .putAll(baseConf)
        .build();
  }

  protected ImmutableMap<String, String> getHBaseConnSpec() {
    return getHBaseConnSpec(Maps.<String, String>newHashMap());
  }

  @Override
  public void printResults() {
    if (0 != this.result) {
      System.out.println("Failed to run hbase client test for " + this.cdhVersion);
      return;
    }

    System.out.println("Got results for active master at: " + this.activeMasterHostname);
    System.out.println(this.hregionsInfo.size() + " servers were found:");
    for (ServerName servername : this.hregionsInfo.keySet()) {
      System.out.println("Server: " + servername.getServername());
      List<HRegionInfo> infos = this.hregionsInfo.get(servername);
      for (HRegionInfo info : infos) {
        System.out.println("\tHRegionInfo:regionId:" + info.getRegionId());
        System.out.println("\tHRegionInfo:regionNameStr:" + info.getRegionNameStr());
      }
    }
    for (ServerName servername : this.regionsLoad.keySet()) {
      System.out.println("Server: " + servername.getServername());
      Collection<RegionLoad> infos = this.regionsLoad.get(servername);
      for (RegionLoad info : infos) {
        System.out.println("\tHRegionInfo:stores:" + info.getStores());
        System.out.println("\tHRegionInfo:storefiles:" + info.getStorefiles());
        System.out.println("\tHRegionInfo:storefileSizeMB:" + info.getStorefileSizeMB());
        System.out.println("\tHRegionInfo:memstoreSizeMB:" + info.getMemstoreSizeMB());
        System.out.println("\tHRegionInfo:storefileIndexSizeMB:" + info.getStorefileIndexSizeMB());

      }
    }
  }
}
