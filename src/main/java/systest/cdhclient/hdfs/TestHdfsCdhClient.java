package systest.cdhclient.hdfs;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import systest.cdhclient.CdhClientTestConfig;
import systest.cdhclient.CdhClientTestUtil;

/**
 * Entry point for running the CDH client tests for hdfs
 */
public class TestHdfsCdhClient {
  private static final String OPTNAME_HDFS_CONF_DIR = "hdfs-conf-dir";
  private static final String TEST_BASE_DIR = "cdh-client-test";
  private static final String CORE_SITE_NAME = "core-site.xml";
  private static final String HDFS_SITE_NAME = "hdfs-site.xml";

  private String hdfsConfDir;
  private CdhClientTestConfig conf;

  /**
   * Use joptsimple to parse the options.
   * @param args the arguments passed through the command line
   * @return true if all arguments were properly specified
   */
  public boolean parseArgs(String[] args) throws IOException {
    // A null array returns false without printing help.
    if (args == null) {
      return false;
    }

    OptionParser parser = new OptionParser();

    // service specific config files location
    parser.accepts(OPTNAME_HDFS_CONF_DIR, "hdfs-site.xml location")
      .withRequiredArg().ofType(String.class);

    CdhClientTestConfig.addGenericCmdlineOptions(parser);

    OptionSet options = parser.parse(args);

    boolean errorEncountered = false;
    // hdfs-conf-dir is required. Both this error and an invalid generic option are collected
    // before help is printed once.
    if (options.has(OPTNAME_HDFS_CONF_DIR)) {
      hdfsConfDir = (String)options.valueOf(OPTNAME_HDFS_CONF_DIR);
    } else {
      errorEncountered = true;
    }

    try {
      conf = new CdhClientTestConfig(options);
    } catch (InvalidParameterException ex) {
      System.out.println("Invalid parameter: " + ex.getMessage());
      errorEncountered = true;
    }

    if (errorEncountered) {
      parser.printHelpOn(System.out);
    }
    return !errorEncountered;
  }

  public static void main(String[] args) throws IOException {
    TestHdfsCdhClient cdhClientHdfsTest = new TestHdfsCdhClient();
    if (!cdhClientHdfsTest.parseArgs(args)) {
      // Bad arguments exit with -1. Otherwise the exit code is runTest's result.
      System.exit(-1);
    }
    System.exit(cdhClientHdfsTest.runTest());
  }

  private int runTest() throws IOException {
    System.out.println("Running cdh-client hdfs test for cdh version: "
      + conf.getVersionToTest());

    // A hadoop-core jar on the classpath ends the test with -1 and no message from here.
    try {
      CdhClientTestUtil.verifyNoHadoopJar();
      System.out.println("No hadoop-core jar found in the classpath. " +
        "Continuing test.");
    } catch (RuntimeException ex) {
      return(-1);
    }

    String principal = conf.getPrincipal();
    boolean isSecurityEnabled = false;

    Map<String, String> hadoopConf = CdhClientTestUtil.loadConfigs(
      new File(hdfsConfDir, CORE_SITE_NAME).getAbsolutePath(),
      new File(hdfsConfDir, HDFS_SITE_NAME).getAbsolutePath());

    // A principal turns security on. It, the keytab and the realm go into the Hadoop config under
    // cdhtest.* keys, which HdfsClientTest reads.
    if (null != principal) {
      isSecurityEnabled = true;
      // we're going to store the principal and keytab in the configuration
      // for simplicity
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY, principal);
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY, conf.getKeytab());
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_REALM, conf.getKrbRealm());
    } else {
      // Without a principal, user.name is used only to build the home-directory path of the test
      // file.
      principal = System.getProperty("user.name");
    }

    // The test file is cdh-client-test/cdh3-hdfs-test under that principal's home.
    HdfsClientTest hdfsTest = new HdfsClientTest(
      CdhClientTestUtil.buildPathToUserHome(
          principal,
          TEST_BASE_DIR + "/" + "cdh3-hdfs-test"),
        isSecurityEnabled,
        conf.getVersionToTest(),
        hadoopConf,
        conf.getPwd(),
        conf.runTimeoutTests());

    return CdhClientTestUtil.runCdhClientTest(conf, hdfsTest, isSecurityEnabled);
  }
}
