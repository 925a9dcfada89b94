/*
 * Runs one end-to-end HDFS client check through the client factory's abstract file-system types.
 * The check writes a fixed string to a test path, reads it back and compares it, deletes the file
 * and records the namenode's safe-mode state. It can optionally run two timing checks afterwards:
 * one against a local process that stalls, and one that repeats the round trip with shortened
 * socket and retry settings. call() drives the sequence and keeps its outcome in result, which
 * printResults() reads, so call() must run first. The configuration map is shared and is changed
 * in place by the later steps.
 */
package systest.cdhclient.hdfs;

import com.cloudera.cmf.cdhclient.CdhContext;
import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.cloudera.cmf.cdhclient.CdhVersion;
import com.cloudera.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.cloudera.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.cloudera.cmf.cdhclient.common.hdfs.FileSystem;
import com.cloudera.cmf.cdhclient.common.hdfs.FsConstants;
import com.cloudera.cmf.cdhclient.util.SecurityUtil;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

import systest.cdhclient.CdhClientTest;
import systest.cdhclient.CdhClientTestUtil;

/**
 * Functional tests for HDFS that uses the abstract APIs in the CDH client codebase.
 */
public class HdfsClientTest implements CdhClientTest {
  /**
   * Path used for every create, read and delete; one run reuses the same file, which is
   * overwritten and then removed.
   */
  private final String hdfsTestFile;
  private final CdhVersion cdhVersion;
  private final static String STRING_TO_WRITE
    = "Test file created by Cloudera for CDH HDFS client test";
  /**
   * Mutable copy of the caller's settings. getFileSystem adds the namenode principal to it, and
   * rpcTimeoutTest lowers its timeouts, so later reads see those changes.
   */
  private final Map<String, String> conf;
  /**
   * Holds -1 until call() finishes; 0 means every enabled step passed, and any failure leaves -1.
   */
  private int result;
  private final boolean isSecurityEnabled;
  private final boolean runTimeoutTests;
  private final String pwd;

  /**
   * Filled in by runPrivilegeAction; printResults trusts it only when result is 0.
   */
  private final HdfsClientTestReport report;

  /**
   * A class to encapsulate the report generated from a successful ran of
   * this test
   */
  private static class HdfsClientTestReport {
    /**
     * Last answer of the safe-mode query. The timeout rerun overwrites it when that rerun gets far
     * enough.
     */
    public boolean isInSafeMode;
  }

  /**
   * Stores the arguments without contacting the cluster; all I/O waits until call().
   */
  public HdfsClientTest(String hdfsTestFile, boolean isSecurityEnabled,
                        CdhVersion cdhVersion, Map<String, String> baseConf,
                        String pwd, boolean runTimeoutTests){
    this.hdfsTestFile = hdfsTestFile;
    this.conf = buildConfigurationForHost(baseConf);
    this.result = -1;
    this.cdhVersion = cdhVersion;
    this.report = new HdfsClientTestReport();
    this.isSecurityEnabled = isSecurityEnabled;
    this.pwd = pwd;
    this.runTimeoutTests = runTimeoutTests;
  }

  /**
   * Copies baseConf so the caller's map is untouched, then forces the HDFS implementation class,
   * replacing any value baseConf had for that key.
   */
  private Map<String, String> buildConfigurationForHost(Map<String, String> baseConf) {
    Map<String, String> ret = new HashMap<String, String>();
    ret.putAll(baseConf);
    ret.put("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
    return ret;
  }

  /**
   * Logs in first when security is on, builds both clients from conf, and runs the round trip.
   * Only if that returns 0 and timeout tests are enabled does it run testTimeout and then
   * rpcTimeoutTest.
   */
  @Override
  public Integer call() {
    try {
      if (isSecurityEnabled) {
        CdhClientTestUtil.kerberosLogin(
          getFactory(),
          conf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY),
          conf.get(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY));
      }
      FileSystem client = getFileSystem(conf);
      DistributedFileSystem dfs = getDistributedFileSystem(conf);
      result = runPrivilegeAction(
        client,
        dfs,
        this.hdfsTestFile,
        STRING_TO_WRITE);
      // result can only be 0 or -1 here, so this reads as "the round trip passed".
      if (-1 != result && this.runTimeoutTests) {
        result = testTimeout(conf);
        // Runs whatever testTimeout returned, and its own outcome is not recorded. Only an
        // IOException or interrupt thrown from it changes result, to -1 via the catch blocks.
        rpcTimeoutTest(conf, hdfsTestFile, STRING_TO_WRITE);
      }
    } catch (IOException e) {
      System.err.println("Failed to run hdfs test: " + e);
      result = -1;
    } catch (InterruptedException e) {
      System.err.println("Failed to run hdfs test. Interrupted. ");
      result = -1;
    }
    if (0 == result) {
      System.out.println("Successfully ran HDFS client test for " + cdhVersion);
    } else {
      System.err.println("Failed to run HDFS client test for " + cdhVersion);
    }
    return result;
  }

  /**
   * Repeats the full round trip under short socket and retry limits and prints how long it took.
   * The timing is printed even when the round trip throws, and the result is reported only as a
   * message.
   */
  private void rpcTimeoutTest(Map<String, String> conf,
                              String hdfsTestFile,
                              String stringToWrite)
      throws IOException, InterruptedException {
    // set these to low values so the test can run in decent time
    conf.put("dfs.socket.timeout", "1000");
    conf.put("dfs.datanode.socket.write.timeout", "1000");
    // With one connect retry and one-second socket limits, a stalled node should fail the
    // operation in seconds rather than hang.
    conf.put("ipc.client.connect.max.retries", "1");
    conf.put("ipc.client.connection.maxidletime", "1000");
    // recreate these instances since we changed the configuration
    FileSystem client = getFileSystem(conf);
    DistributedFileSystem dfs = getDistributedFileSystem(conf);

    // pause for a bit before running the operations
    System.out.println("=========================================================");
    System.out.println("====     Running RPC timeout test. Prepare yourself. ====");
    System.out.println("=========================================================");
    // Ten-second pause before timing starts, giving the operator time to act on the banner.
    Thread.sleep(10000);

    Instant start = new Instant();
    try {
      runPrivilegeAction(client, dfs, hdfsTestFile, stringToWrite);
    } finally {
      Instant end = new Instant();
      Duration timeout = new Duration(start.getMillis(), end.getMillis());
      System.out.println("Poll loop took " + Long.toString(timeout.getMillis()) + "ms to complete.");
    }
  }

  private CdhHadoopObjectFactory getFactory() {
    return CdhContext.getCurrentContext().getHadoopFactory();
  }

  /**
   * Points a copy of the settings at a local stalling server and expects getStatus() to fail with
   * an IOException. It passes with 0 only if the failure arrives between expectedMinTimeout and
   * expectedMaxTimeout; for example, failing after 12000 ms passes, while 500 ms or 30000 ms
   * returns -1.
   */
  private int testTimeout(Map<String, String> baseConf)
      throws IOException, InterruptedException {
    Map<String, String> timeoutConf = new HashMap<String, String>(baseConf);

    int serverPort = 56789;
    int serverSleepTime = 20; // allow the test to timeout
    String serverAddress = "127.0.0.1:" + Integer.toString(serverPort);
    // set up our configuration so the client connects to the timeout server
    // and change the values for the RPC timeout
    timeoutConf.put("fs.defaultFS", "hdfs://" + serverAddress + "/");
    timeoutConf.put("dfs.http.address", serverAddress);
    timeoutConf.put("dfs.https.address", serverAddress);
    timeoutConf.put("dfs.socket.timeout", "1000");
    timeoutConf.put("dfs.datanode.socket.write.timeout", "1000");
    timeoutConf.put("ipc.client.connect.max.retries", "1");

    // we expect to have at most 25 seconds of timeout; let's make sure
    // we don't wait any more than that
    int expectedMaxTimeout = 25000;
    // let's also make sure it does retry
    int expectedMinTimeout = 1000;
    // The clock starts before the server process is launched, so its start-up time counts toward
    // the measured wait.
    Instant start = new Instant();
    Process timeoutSrv = null;
    try {
      timeoutSrv = CdhClientTestUtil.runTimeoutServer(pwd, serverPort, serverSleepTime);
      DistributedFileSystem dfs = getDistributedFileSystem(timeoutConf);
      // Success here means nothing timed out, which the test counts as failure.
      dfs.getStatus();

      //if we got here, then we did not timeout
      Instant end = new Instant();
      Duration timeout = new Duration(start.getMillis(), end.getMillis());
      System.err.println(
          "Timeout test failed. getConnection returned successfully after " +
          Long.toString(timeout.getMillis()));
      return -1;
    } catch (IOException ex) {
      // eat this. This is what the test expects except we need to
      // verify the correct timeout
      Instant end = new Instant();
      Duration timeout = new Duration(start.getMillis(), end.getMillis());

      // Both bounds are checked: too slow suggests the retry limits were ignored, and too fast
      // suggests no attempt waited at all.
      if (timeout.getMillis() > expectedMaxTimeout ||
          timeout.getMillis() < expectedMinTimeout) {
        System.err.println(
            "Hdfs Timeout test failed. Expected to wait up to " +
              Integer.toString(expectedMaxTimeout) +
              "ms and at least " +  Integer.toString(expectedMinTimeout) + "ms but waited " +
              Long.toString(timeout.getMillis()) + "ms");
        return -1;
      }

      System.out.println(
          "Hdfs Timeout test succeeded. Expected to wait up to " +
              Integer.toString(expectedMaxTimeout) +
              "ms " + "and waited " +
              Long.toString(timeout.getMillis()) + "ms.");
      return 0;
    } catch (Throwable ex) {
      System.err.println("Hdfs Timeout test failed with an unexpected exception " + ex);
      return -1;
    } finally {
      // The server is waited for on every exit path, including a failed launch that still returned
      // a process.
      if (null != timeoutSrv) {
        CdhClientTestUtil.waitForProcess(timeoutSrv);
      }
    }
  }

  /**
   * Unlike getFileSystem, this does not add the principal or re-login, so it relies on a login
   * done earlier.
   */
  private DistributedFileSystem getDistributedFileSystem(Map<String, String> conf) throws IOException {
    return getFactory().getDistributedFileSystem(ImmutableMap.copyOf(conf));
  }

  /**
   * Snapshots conf with ImmutableMap.copyOf, so changes made to the map after this call do not
   * reach the returned client.
   */
  private FileSystem getFileSystem(Map<String, String> conf) throws IOException {
    if (isSecurityEnabled) {
      // The realm is the one TestHdfsCdhClient hands on (--realm). The principal is written into
      // the caller's map before the snapshot is taken.
      String servicePrincipal = String.format("hdfs/_HOST@%s",
          conf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_REALM));
      System.out.println("Using service principal: " + servicePrincipal);
      conf.put("dfs.namenode.kerberos.principal", servicePrincipal);
      // Refreshes the login from the keytab before each new client is created.
      SecurityUtil.reloginFromKeytab();
    }
    return getFactory().getFileSystem(ImmutableMap.copyOf(conf));
  }

  /**
   * Steps run in order and stop at the first failure: create/write, read/verify, delete, then the
   * safe-mode query. The file client is closed in every case. A return inside finally replaces the
   * outcome with -1 when close fails, even after a pass.
   */
  private int runPrivilegeAction(final FileSystem client,
                                 final DistributedFileSystem dfs,
                                 final String hdfsTestFile,
                                 final String stringToWrite) throws IOException {
    try {
      if (!createAndWrite(client)) {
        return -1;
      }

      if (!readFile(client)) {
        return -1;
      }

      if (!deleteFile(client)) {
        return -1;
      }

      report.isInSafeMode = testSafeMode(dfs);

      return 0;
    } finally {
      try {
        if (null != client) {
          client.close();
        }
      } catch (IOException heyWhatCanIDo) {
        System.err.println(client + " error closing client" + heyWhatCanIDo);
        return -1;
      }
    }
  }

  /**
   * SAFEMODE_GET only queries the state and does not change it.
   */
  private boolean testSafeMode(DistributedFileSystem dfs) throws IOException {
    return dfs.setSafeMode(FsConstants.SafeModeAction.SAFEMODE_GET);
  }

  private boolean deleteFile(FileSystem client) {
    try {
      // Non-recursive delete of a single file. Only an IOException counts as failure, and the
      // boolean result is not checked.
      client.delete(hdfsTestFile, false);
      System.out.println(client + " deleted \"" + hdfsTestFile + "\"");
    } catch (IOException ex) {
      System.err.println(client + ": Failed to delete " + hdfsTestFile + ex);
      return false;
    }
    return true;
  }

  private boolean readFile(FileSystem client)
    throws UnsupportedEncodingException {
    // Sized by character count, which matches the UTF-8 byte count only because the test string is
    // plain ASCII.
    byte[] buf = new byte[STRING_TO_WRITE.length()];
    try {
      FSDataInputStream in = client.open(hdfsTestFile);
      try {
        // Positional read from offset 0 that must fill the whole buffer, so a shorter file makes
        // this step fail.
        in.readFully(0, buf);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      System.err.println(client + ": Failed to read " + hdfsTestFile + ex);
      return false;
    }
    String actual = new String(buf, "UTF-8");
    if (!actual.equals(STRING_TO_WRITE)) {
      System.err.println(client + ": Data mismatch. Expect '" +
        STRING_TO_WRITE + "' got '" + actual + "'");
      return false;
    }

    System.out.println(client + " read \"" + STRING_TO_WRITE +
      "\" from " + hdfsTestFile);
    return true;
  }

  private boolean createAndWrite(FileSystem client) {
    OutputStream out = null;
    try {
      out = client.create(hdfsTestFile, true); // create and overwrite any existing file.
    } catch (IOException ex) {
      System.err.println(client + ": Failed to create " + hdfsTestFile +
        ". Details: " + ex);
      return false;
    }
    try {
      try {
        out.write(STRING_TO_WRITE.getBytes("UTF-8"));
        out.flush();
      } finally {
        // Close runs even if write or flush throws, and an error from close is reported as a write
        // failure.
        out.close();
      }
    } catch (IOException ex) {
      System.err.println(client + ": Failed to write to " + hdfsTestFile + ex);
      return false;
    }

    System.out.println(client + " created " + STRING_TO_WRITE +
      " in " + hdfsTestFile);
    return true;
  }

  @Override
  public void printResults() {
    if (0 != result) {
      System.out.println("Failed to run hdfs client test for " + cdhVersion);
      return;
    }
    // Reached only after a passing run, so report holds a real answer here.
    String safeMode = report.isInSafeMode? "in" : "not in";
    System.out.println("The namenode is " + safeMode + " safe mode");
  }
}
