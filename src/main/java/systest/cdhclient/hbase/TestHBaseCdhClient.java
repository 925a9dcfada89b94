/*
 * Command-line entry point for the HBase client check. It parses the options, loads the hbase-site
 * configuration, and turns on security when a principal is given. It then passes an
 * HBaseClientTest to runCdhClientTest and exits with the returned code.
 */
package systest.cdhclient.hbase;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import systest.cdhclient.CdhClientTestConfig;
import systest.cdhclient.CdhClientTestUtil;

public class TestHBaseCdhClient {


  private static final String OPTNAME_HBASE_SITE_CONF ="hb-conf";

  private CdhClientTestConfig conf;
  private String hbaseConfig;

  /**
   * Parse the command line arguments for the HBase cdh-client test.
   *
   * @return true if the arguments were parsed without errors
   */
  public boolean parseArgs(String[] args) throws IOException {

    if (null == args) {
      return false;
    }

    //Variable setup
    final OptionParser parser = new OptionParser();

    //define the joptsimple parsing rules
    parser.accepts(OPTNAME_HBASE_SITE_CONF, "hbase-site.xml configuration file location")
        .withRequiredArg()
        .ofType(String.class);

    CdhClientTestConfig.addGenericCmdlineOptions(parser);

    OptionSet options = parser.parse(args);
    // A missing hb-conf option and an invalid generic parameter are both collected here, so the
    // help text is printed only once.
    boolean errorEncountered = false;

    if (options.has(OPTNAME_HBASE_SITE_CONF)) {
      hbaseConfig = (String) options.valueOf(OPTNAME_HBASE_SITE_CONF);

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

    TestHBaseCdhClient cdhClientHbaseTest = new TestHBaseCdhClient();
    if (!cdhClientHbaseTest.parseArgs(args)) {
      // Bad arguments exit with -1 before any cluster call is made.
      System.exit(-1);
    }
    System.exit(cdhClientHbaseTest.runTest());
  }

  private int runTest() throws IOException {

    System.out.println("Running cdh-client hbase test for cdh version: " + conf.getVersionToTest());

    try {
      // A RuntimeException from this classpath check returns -1 without running the test.
      CdhClientTestUtil.verifyNoHadoopJar();
      System.out.println("No hadoop-core jar found in the classpath. Continuing test.");
    } catch (RuntimeException ex) {
      return -1;
    }

    String principal = conf.getPrincipal();
    Map<String, String> hbaseConf = CdhClientTestUtil
        .loadConfigs(hbaseConfig);

    boolean isSecurityEnabled = false;
    // A null principal means a non-secure run. Otherwise the principal and keytab are stored in
    // hbaseConf under the keys that HBaseClientTest.call reads back for its Kerberos login.
    if (null != principal) {
      isSecurityEnabled = true;
      hbaseConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY, principal);
      hbaseConf.put(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY, conf.getKeytab());
    }

    HBaseClientTest hbaseTest = new HBaseClientTest(isSecurityEnabled,
          conf.getVersionToTest(),
          hbaseConf,
          conf.getPwd(),
          conf.runTimeoutTests()
          );

    return CdhClientTestUtil.runCdhClientTest(conf, hbaseTest, false);
  }

}
