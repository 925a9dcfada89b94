/*
 * Runs an HBase region health canary and reduces it to an exit status of 0 or -1. call()
 * optionally does a Kerberos login using keys in the configuration map. It then builds an "hbase"
 * user with getSuperUser() and runs a CanaryPollerRunnable as that user. The runnable opens a
 * connection through the current CdhContext's HBase factory, opens each table that is not
 * excluded, and hands them to RegionHealthCanary. printResults() reports the status stored by the
 * last call().
 */
package systest.cdhclient.hbase.canary;

import com.cloudera.cmf.cdhclient.CdhContext;
import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.cloudera.cmf.cdhclient.CdhHbaseObjectFactory;
import com.cloudera.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;
import com.cloudera.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.cloudera.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;
import java.util.Set;

import systest.cdhclient.CdhClientTest;
import systest.cdhclient.CdhClientTestUtil;

public class HbaseCanaryClientTest implements CdhClientTest {
  /**
   * Set by call(): 0 when doAs returned, -1 when anything threw; stays 0 until call() runs.
   */
  private int result;
  private final boolean isSecurityEnabled;
  private final Map<String, String> hbaseConf;

  /**
   * Privileged action for UserGroupInformation.doAs, so the connection, admin and table handles
   * are created as the doAs user.
   */
  public static final class CanaryPollerRunnable
      implements
        PrivilegedExceptionAction<RegionHealthCanary.CanaryResult> {
    private final String serviceName;
    private final ImmutableMap<String, String> hbaseConf;
    private final Set<String> excludeTables;
    /**
     * Cap on RegionResult entries kept across all tables; passed unchanged to RegionHealthCanary.
     */
    private final int maxRegionResultsToStore;

    public CanaryPollerRunnable(String serviceName,
        ImmutableMap<String, String> hbaseConf, Set<String> excludeTables,
        int maxRegionResultsToStore) {
      Preconditions.checkNotNull(serviceName);
      Preconditions.checkNotNull(hbaseConf);
      Preconditions.checkNotNull(excludeTables);

      this.serviceName = serviceName;
      this.hbaseConf = hbaseConf;
      this.excludeTables = excludeTables;
      this.maxRegionResultsToStore = maxRegionResultsToStore;
    }

    /**
     * Lists tables through the admin, opens an HTable for each name not in excludeTables, and
     * returns the canary's result. Tables and admin are closed in finally on both paths. If any
     * step throws, the connection is also closed before rethrowing. Close failures are only
     * printed, so they never replace the original exception.
     */
    @Override
    public RegionHealthCanary.CanaryResult run() throws Exception {
      HConnection connection = null;
      HBaseAdmin admin = null;
      List<HTable> tables = null;
      CdhHbaseObjectFactory hbaseFactory = CdhContext.getCurrentContext()
          .getHbaseFactory();
      try {
        connection = hbaseFactory.getConnection(hbaseConf);

        admin = connection.getAdmin();

        HTableDescriptor tableInfos[] = admin.listTables(false);

        tables = Lists.newArrayListWithCapacity(tableInfos.length);
        for (HTableDescriptor tableInfo : tableInfos) {
          if (!excludeTables.contains(tableInfo.getNameAsString())) {
            tables.add(hbaseFactory.createTable(hbaseConf, tableInfo.getName()));
          }
        }

        RegionHealthCanary canary = new RegionHealthCanary(connection, tables,
            maxRegionResultsToStore);

        return canary.run();
      } catch (Exception ex) {
        if (null != connection) {
          try {
            connection.close();
          } catch (IOException e) {
            System.err.println("Failed to close connection to " + serviceName
                + ". Error: " + e.getMessage());
          }
        }
        throw ex;
      } finally {
        if (null != tables) {
          for (HTable table : tables) {
            try {
              table.close();
            } catch (IOException ex) {
              System.err.println("Error closing table "
                  + table.safeGetTableName() + " Error: " + ex.getMessage());
            }
          }
        }
        if (null != admin) {
          try {
            admin.close();
          } catch (IOException ex) {
            System.err.println("Error closing HBaseAdmin" + ex.getMessage());
          }
        }
      }
    }
  }

  /**
   * Initializes hbase canary test
   * 
   * @param hbaseConf
   *          - hbase configuration.
   * @param isSecurityEnabled
   *          - whether kerberos security is enabled.
   */
  public HbaseCanaryClientTest(Map<String, String> hbaseConf,
      boolean isSecurityEnabled) {
    this.hbaseConf = hbaseConf;
    this.isSecurityEnabled = isSecurityEnabled;
  }

  /**
   * With security on, "hbase" is a proxy user for the current user, so the Kerberos login in
   * call() must come first. Without security it is a plain remote user with no credentials.
   */
  private UserGroupInformation getSuperUser() throws IOException {
    CdhHadoopObjectFactory factory = CdhContext.getCurrentContext()
        .getHadoopFactory();

    if (isSecurityEnabled) {
      return factory.createProxyUser("hbase", factory.getCurrentUser());
    }

    return factory.createRemoteUser("hbase");
  }

  @Override
  public Integer call() {
    try {
      if (isSecurityEnabled) {
        CdhClientTestUtil.kerberosLogin(
            CdhContext.getCurrentContext().getHadoopFactory(),
            hbaseConf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY),
            hbaseConf.get(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY));
      }

      // No tables are excluded and at most 1000 region results are kept. The returned CanaryResult
      // is not inspected, so result is 0 even when it records table or region errors.
      getSuperUser().doAs(
          new CanaryPollerRunnable("systest-hbase", ImmutableMap
              .copyOf(hbaseConf), ImmutableSet.<String> of(), 1000));
      this.result = 0;

    } catch (Exception e) {
      e.printStackTrace();
      this.result = -1;
    }
    return result;
  }

  @Override
  public void printResults() {
    if (result == 0) {
      System.out.println("Success! :)");
    } else {
      System.out.println("Failure. :(");
    }
  }
}
