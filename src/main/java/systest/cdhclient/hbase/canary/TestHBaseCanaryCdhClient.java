package systest.cdhclient.hbase.canary;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import systest.cdhclient.CdhClientTestConfig;
import systest.cdhclient.CdhClientTestUtil;

public class TestHBaseCanaryCdhClient {
  private static final String OPTNAME_HBASE_SITE_CONF = "hb-conf";
  private static final String OPTNAME_HDFS_SITE_CONF = "hdfs-conf";
  private CdhClientTestConfig conf;
  private String hbaseConfig;
  private String hdfsConfig;

  /**
   * Parse command line arguments.
   * 
   * @param args
   *          Command line arguments
   * @return true if parsing succeeded, false otherwise.
   */
  @SuppressWarnings("unchecked")
  public boolean parseArgs(final String[] args) throws IOException {

    // Null args fail without printing help.
    if (args == null) {
      return false;
    }
    OptionParser parser = new OptionParser();

    parser.accepts(OPTNAME_HBASE_SITE_CONF,
        "hbase-site.xml configuration file location").withRequiredArg()
        .ofType(String.class);
    parser.accepts(OPTNAME_HDFS_SITE_CONF,
        "hdfs-site.xml configuration file location").withRequiredArg()
        .ofType(String.class);
    // Add generic cmd line options
    CdhClientTestConfig.addGenericCmdlineOptions(parser);
    // Parse arguments passed in from user.
    OptionSet options = parser.parse(args);

    // Validate required arguments have been set. If missing, print help menu.
    boolean errorEncountered = false;
    // Every required option is checked before failing, so the help text is printed once however
    // many are missing.
    if (options.has(OPTNAME_HBASE_SITE_CONF)) {
      hbaseConfig = (String) options.valueOf(OPTNAME_HBASE_SITE_CONF);
    } else {
      errorEncountered = true;
    }
    if (options.has(OPTNAME_HDFS_SITE_CONF)) {
      hdfsConfig = (String) options.valueOf(OPTNAME_HDFS_SITE_CONF);
    } else {
      errorEncountered = true;
    }
    // Options rejected by CdhClientTestConfig are reported the same way as a missing config file.
    try {
      conf = new CdhClientTestConfig(options);
    } catch (InvalidParameterException ex) {
      errorEncountered = true;
    }

    if (errorEncountered) {
      parser.printHelpOn(System.out);
    }

    return !errorEncountered;
  }

  /**
   * Main entry point for tests
   * 
   * @param args
   *          Test arguments
   * @throws IOException
   */
  public static void main(String[] args) throws IOException {
    // Parse args
    TestHBaseCanaryCdhClient cdhClientHbaseCanaryTest = new TestHBaseCanaryCdhClient();
    // Bad arguments exit with -1. Otherwise the test's own result becomes the exit code.
    if (!cdhClientHbaseCanaryTest.parseArgs(args)) {
      System.exit(-1);
    }
    // Run the canary test.
    System.exit(cdhClientHbaseCanaryTest.runTest());
  }

  private int runTest() throws IOException {
    System.out.println("Running cdh-client hbase test for cdh version: "
        + conf.getVersionToTest());

    // Verify we do not have any hadoop jar files in the class path
    try {
      // verifyNoHadoopJar signals failure with a RuntimeException, and the test then returns -1
      // without running.
      CdhClientTestUtil.verifyNoHadoopJar();
      System.out
          .println("No hadoop-core jar found in the classpath. Continuing test.");
    } catch (RuntimeException ex) {
      return -1;
    }

    String principal = conf.getPrincipal();

    // Load configuration resources
    Map<String, String> hadoopConf = CdhClientTestUtil.loadConfigs(hbaseConfig,
        hdfsConfig);
    boolean isSecurityEnabled = false;

    // Security is enabled exactly when a principal was given. The principal and keytab travel in
    // the config map under the keys HbaseCanaryClientTest.call reads for the Kerberos login.
    if (null != principal) {
      isSecurityEnabled = true;
      // For kerberos logins
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY, principal);
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY, conf.getKeytab());
    }

    // Pass arguments to HbaseCanaryClientTest
    HbaseCanaryClientTest hbaseTest = new HbaseCanaryClientTest(hadoopConf,
        isSecurityEnabled);

    // start test
    return CdhClientTestUtil.runCdhClientTest(conf, hbaseTest,
        isSecurityEnabled);
  }
}
