/*
 * Command-line entry point that runs HueJobClientTest against one JobTracker or against an HA
 * pair. parseArgs requires the first host, its Hue plugin port and the user to impersonate; the
 * second host and port are optional and stay null when absent. main exits with -1 when parsing
 * fails and otherwise with the result of runTest. runTest checks the classpath and treats a
 * configured principal as turning security on. It then passes the principal and keytab to the test
 * in a map and hands the test to CdhClientTestUtil.runCdhClientTest.
 */
package systest.cdhclient.mapred.thrift;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import systest.cdhclient.CdhClientTestConfig;
import systest.cdhclient.CdhClientTestUtil;

public class TestHueJobCdhClient {
  private static final String OPTNAME_JT1_HOSTNAME = "jt1";
  private static final String OPTNAME_JT1_HUE_PLUGIN_PORT = "jt1-port";
  /**
   * Optional options. Giving only one of jt2 and jt2-port raises no error, and the test quietly
   * takes the single-host path.
   */
  private static final String OPTNAME_JT2_HOSTNAME = "jt2";
  private static final String OPTNAME_JT2_HUE_PLUGIN_PORT = "jt2-port";
  private static final String OPTNAME_JT_USER_TO_IMPERSONATE = "jt-user";

  private CdhClientTestConfig conf;
  private String jobtracker1Host;
  private String jobtracker1HuePluginPort;
  private String jobtracker2Host;
  private String jobtracker2HuePluginPort;
  private String jobtrackerUserToImpersonate;

  /**
   * Returns false for null args, for a missing required option, or for a rejected generic option;
   * help text is printed in the last two cases.
   */
  public boolean parseArgs(String[] args) throws IOException {
    if (args == null) {
      return false;
    }

    OptionParser parser = new OptionParser();

    parser.accepts(OPTNAME_JT1_HOSTNAME, "Jobtracker 1 host name")
        .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_JT1_HUE_PLUGIN_PORT, "Jobtracker 1 Hue plugin port")
        .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_JT2_HOSTNAME, "Jobtracker 2 host name")
        .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_JT2_HUE_PLUGIN_PORT, "Jobtracker 2 Hue plugin port")
        .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_JT_USER_TO_IMPERSONATE, "Jobtracker Hue plugin user")
        .withRequiredArg().ofType(String.class);


    CdhClientTestConfig.addGenericCmdlineOptions(parser);

    // joptsimple throws an unchecked OptionException for unrecognized options or a missing
    // argument, and it is not caught here.
    OptionSet options = parser.parse(args);
    // Each missing required option only sets this flag, so all checks run before help is printed
    // once.
    boolean errorEncountered = false;

    if (options.has(OPTNAME_JT1_HOSTNAME)) {
      jobtracker1Host = (String) options.valueOf(OPTNAME_JT1_HOSTNAME);
    } else {
      errorEncountered = true;
    }

    if (options.has(OPTNAME_JT1_HUE_PLUGIN_PORT)) {
      jobtracker1HuePluginPort = (String) options.valueOf(OPTNAME_JT1_HUE_PLUGIN_PORT);
    } else {
      errorEncountered = true;
    }

    // No error is flagged when jt2 or jt2-port is absent; this is what allows the non-HA run.
    if (options.has(OPTNAME_JT2_HOSTNAME)) {
      jobtracker2Host = (String) options.valueOf(OPTNAME_JT2_HOSTNAME);
    }

    if (options.has(OPTNAME_JT2_HUE_PLUGIN_PORT)) {
      jobtracker2HuePluginPort = (String) options.valueOf(OPTNAME_JT2_HUE_PLUGIN_PORT);
    }

    if (options.has(OPTNAME_JT_USER_TO_IMPERSONATE)) {
      jobtrackerUserToImpersonate = (String) options
          .valueOf(OPTNAME_JT_USER_TO_IMPERSONATE);
    } else {
      errorEncountered = true;
    }

    try {
      // CdhClientTestConfig reads the generic options; its InvalidParameterException becomes a
      // message and a failed parse.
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
    TestHueJobCdhClient cdhHueJobClientTest = new TestHueJobCdhClient();
    // A failed parse exits with -1 before runTest, so runTest never sees a null conf.
    if (!cdhHueJobClientTest.parseArgs(args)) {
      System.exit(-1);
    }
    System.exit(cdhHueJobClientTest.runTest());
  }

  private int runTest() {
    System.out.println(
        "Running cdh-client hue ha job client test for cdh version: "
            + conf.getVersionToTest());

    try {
      // A RuntimeException from the classpath check returns -1 before any JobTracker is contacted.
      CdhClientTestUtil.verifyNoHadoopJar();
      System.out.println("No hadoop-core jar found in the classpath."
          + " Continuing test.");
    } catch (RuntimeException ex) {
      return -1;
    }

    String principal = conf.getPrincipal();
    Map<String, String> hadoopConf = new HashMap<String, String>();
    boolean isSecurityEnabled = false;
    // No realm is added here because HueJobClientTest reads only the principal and keytab keys.
    if (null != principal) {
      isSecurityEnabled = true;
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY, principal);
      hadoopConf.put(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY, conf.getKeytab());
    }

    // Without a second host and port (both null) HueJobClientTest takes its single-JobTracker
    // path.
    HueJobClientTest mapredTest =
        new HueJobClientTest(jobtracker1Host, jobtracker1HuePluginPort,
            jobtracker2Host, jobtracker2HuePluginPort, jobtrackerUserToImpersonate,
            isSecurityEnabled, hadoopConf);

    // The helper's return value becomes the process exit code through main.
    return CdhClientTestUtil.runCdhClientTest(conf, mapredTest,
        isSecurityEnabled);
  }
}
