/*
 * Command-line entry point that runs MapredClientTest against a single JobTracker. main calls
 * parseArgs first, which fills conf and the JobTracker fields that runTest depends on, and exits
 * with -1 if parsing fails. runTest then checks the classpath and decides whether security is on
 * from whether a principal is configured. It hands the test to CdhClientTestUtil.runCdhClientTest,
 * and that call's return value becomes the process exit code.
 */
package systest.cdhclient.mapred;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import systest.cdhclient.CdhClientTestConfig;
import systest.cdhclient.CdhClientTestUtil;

/**
 * A program that checks that the CdhClient works through the Mapred pathway.
 */
public class TestMapredCdhClient {
  /**
   * All three options are required, and each takes one string argument.
   */
  private static final String OPTNAME_JT_HOSTNAME = "jt";
  private static final String OPTNAME_JT_PORT = "jt-port";
  private static final String OPTNAME_JT_PRINC = "jt-princ";

  private CdhClientTestConfig conf;
  private String jobtrackerHost;
  private String jobtrackerPort;
  private String jobtrackerPrinc;

  /**
   * Returns false for null args, for a missing JobTracker option, or for a rejected generic
   * option; help text is printed in the last two cases.
   */
  public boolean parseArgs(String[] args) throws IOException {
    if (args == null) {
      return false;
    }

    OptionParser parser = new OptionParser();

    parser.accepts(OPTNAME_JT_HOSTNAME, "Jobtracker host name")
           .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_JT_PORT, "Jobtracker port")
           .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_JT_PRINC,
        "Jobtracker principal").withRequiredArg().ofType(String.class);

    CdhClientTestConfig.addGenericCmdlineOptions(parser);

    // joptsimple throws an unchecked OptionException for unrecognized options or a missing
    // argument, and it propagates out of main.
    OptionSet options = parser.parse(args);
    // Each missing option only sets this flag, so every check still runs before help is printed
    // once.
    boolean errorEncountered = false;

    if (options.has(OPTNAME_JT_HOSTNAME)) {
      jobtrackerHost = (String) options.valueOf(OPTNAME_JT_HOSTNAME);
    } else {
      errorEncountered = true;
    }

    if (options.has(OPTNAME_JT_PORT)) {
      jobtrackerPort = (String) options.valueOf(OPTNAME_JT_PORT);
    } else {
      errorEncountered = true;
    }

    if (options.has(OPTNAME_JT_PRINC)) {
      jobtrackerPrinc = (String) options.valueOf(OPTNAME_JT_PRINC);
    } else {
      errorEncountered = true;
    }

    // CdhClientTestConfig reads the generic options; its InvalidParameterException becomes a
    // message and a failed parse.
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
    TestMapredCdhClient cdhClientMapredTest = new TestMapredCdhClient();
    // A failed parse exits with -1 before runTest is reached, so runTest never sees a null conf.
    if (!cdhClientMapredTest.parseArgs(args)) {
      System.exit(-1);
    }

    System.exit(cdhClientMapredTest.runTest());
  }

  private int runTest() {
    System.out.println("Running cdh-client mapred test for cdh version: "
        + conf.getVersionToTest());

    try {
      // verifyNoHadoopJar signals failure with a RuntimeException, and the test then returns -1
      // without contacting the JobTracker.
      CdhClientTestUtil.verifyNoHadoopJar();
      System.out.println("No hadoop-core jar found in the classpath."
          + " Continuing test.");
    } catch (RuntimeException ex) {
      return -1;
    }

    String principal = conf.getPrincipal();
    Map<String, String> hadoopConf = new HashMap<String, String>();
    boolean isSecurityEnabled = false;
    // A null principal means an unsecured run; the map stays empty, and MapredClientTest never
    // reads it on that path.
    if (null != principal) {
      isSecurityEnabled = true;
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY, principal);
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY, conf.getKeytab());
      // The realm is needed by MapredClientTest to build the JobTracker service principal.
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_REALM, conf.getKrbRealm());
    }

    MapredClientTest mapredTest =
        new MapredClientTest(jobtrackerHost, jobtrackerPort, isSecurityEnabled,
                             jobtrackerPrinc, hadoopConf);

    return CdhClientTestUtil.runCdhClientTest(conf, mapredTest,
            isSecurityEnabled);
  }
}
