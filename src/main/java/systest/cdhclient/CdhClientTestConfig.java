/*
 * Turns parsed command-line options into one immutable set of settings for a test run. These are
 * three jar directories under the management home, the version to test, an optional Kerberos
 * principal and keytab, a runtime directory, a timeout-test flag and a Kerberos realm.
 * addGenericCmdlineOptions must register the options on the parser before the constructor reads
 * the parsed result. The constructor checks the options in a fixed order and throws
 * InvalidParameterException at the first one that is missing or invalid. It ends by building an
 * executor factory from a map of each version to its jar directory.
 */
package systest.cdhclient;

import com.cloudera.cmf.cdhclient.CdhExecutorFactory;
import com.cloudera.cmf.cdhclient.CdhVersion;
import com.cloudera.cmf.cdhclient.util.CDHUrlClassLoader;
import com.google.common.base.Enums;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Map;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class CdhClientTestConfig {
  /**
   * The same names are registered as flags in addGenericCmdlineOptions and read in the
   * constructor, so renaming one renames the command-line flag.
   */
  private static final String OPTNAME_MGMT_HOME = "mgmt-home";
  private static final String OPTNAME_KERBEROS_PRINCIPAL = "principal";
  private static final String OPTNAME_KERBEROS_KEYTAB = "keytab";
  private static final String OPTNAME_VERSION_TO_TEST = "test-version";
  private static final String OPTNAME_RUNTIME_DIR = "pwd";
  private static final String OPTNAME_RUN_TIMEOUT_TEST = "timeout-tests";
  private static final String OPTNAME_KERBEROS_REALM = "realm";

  private final String cdh5JarsDir;
  private final String cdh6JarsDir;
  private final String cdh7JarsDir;
  private final CdhVersion versionToTest;
  private final String principal;
  private final String keytab;
  private final String pwd;
  private final String realm;
  /**
   * Set to TRUE or FALSE in every constructor path, so unboxing it in runTimeoutTests() cannot
   * meet null.
   */
  private final Boolean runTimeoutTests;

  private final CdhExecutorFactory executorFactory;

  /**
   * Checks run in this order: mgmt-home, test-version, principal with keytab, then pwd, so a
   * command missing several options reports only the first.
   */
  public CdhClientTestConfig(OptionSet options) throws InvalidParameterException {
    // Make sure mgmt-home was supplied and it exists
    if (options.has(OPTNAME_MGMT_HOME)) {
      // All three paths are resolved before any null check, so each unusable directory prints its
      // own error line before the single exception.
      cdh5JarsDir = buildAndValidateCDHPath((String)options.valueOf(OPTNAME_MGMT_HOME),
        CDHUrlClassLoader.getCdh5Directory());
      cdh6JarsDir = buildAndValidateCDHPath((String)options.valueOf(OPTNAME_MGMT_HOME),
          CDHUrlClassLoader.getCdh6Directory());
      cdh7JarsDir = buildAndValidateCDHPath((String)options.valueOf(OPTNAME_MGMT_HOME),
          CDHUrlClassLoader.getCdh7Directory());

      if (null == cdh5JarsDir || null == cdh6JarsDir || null == cdh7JarsDir) {
        throw new InvalidParameterException("mgmt_home parameter is invalid");
      }
    } else {
      throw new InvalidParameterException("No mgmt_home parameter was supplied");
    }

    // Make sure cdh-client version was set and is valid
    if (options.has(OPTNAME_VERSION_TO_TEST)) {
      // The value is upper-cased, so "cdh6" and "CDH6" name the same constant; an unknown one
      // gives null.
      versionToTest = Enums.getIfPresent(CdhVersion.class,
        ((String)options.valueOf(OPTNAME_VERSION_TO_TEST)).toUpperCase()).orNull();
      if (null == versionToTest) {
        throw new InvalidParameterException("Invalid cdh-client version supplied");
      }
    } else {
      throw new InvalidParameterException("No cdh-client version supplied");
    }

    // Set credentials if available
    if (options.has(OPTNAME_KERBEROS_PRINCIPAL)) {
      principal = (String)options.valueOf(OPTNAME_KERBEROS_PRINCIPAL);
      // A principal without a keytab is rejected, but a keytab without a principal is silently
      // ignored.
      if (!options.has(OPTNAME_KERBEROS_KEYTAB)) {
        throw new InvalidParameterException("No keytab supplied");
      }
      keytab = (String)options.valueOf(OPTNAME_KERBEROS_KEYTAB);
    } else {
      this.principal = null;
      this.keytab = null;
    }

    // Set runtime directory
    if (options.has(OPTNAME_RUNTIME_DIR)) {
      this.pwd = (String)options.valueOf(OPTNAME_RUNTIME_DIR);
    } else {
      throw new InvalidParameterException("No runtime directory was supplied");
    }

    // The option takes no argument, so its presence alone turns the timeout tests on.
    if (options.has(OPTNAME_RUN_TIMEOUT_TEST)) {
      this.runTimeoutTests = Boolean.TRUE;
    } else {
      this.runTimeoutTests = Boolean.FALSE;
    }

    if (options.has(OPTNAME_KERBEROS_REALM)) {
      this.realm = (String)options.valueOf(OPTNAME_KERBEROS_REALM);
    } else {
      // Used when no realm option is given.
      this.realm = "CORP.EXAMPLE";
    }

    // Set the map containing the installed versions.
    Map<CdhVersion, String> cdhPaths = ImmutableMap.of(
        CdhVersion.CDH5, getCdh5JarsDir(),
        CdhVersion.CDH6, getCdh6JarsDir(),
        CdhVersion.CDH7, getCdh7JarsDir()
    );
    this.executorFactory =
        new CdhExecutorFactory(cdhPaths, null, null);
  }

  /**
   * Resolves cdhDir against mgmtHome and returns the absolute path, but only if it is a readable
   * directory; otherwise it prints the path and returns null and leaves it to the caller to throw.
   */
  private static String buildAndValidateCDHPath(String mgmtHome, String cdhDir) {
    File cdhVerPath = new File(mgmtHome, cdhDir);
    if (!cdhVerPath.isDirectory() || !cdhVerPath.canRead()) {
      System.err.println("Path " + cdhVerPath.getAbsolutePath() + " is invalid.");
      return null;
    }
    return cdhVerPath.getAbsolutePath();
  }

  /**
   * Add a set of generic command line options for cdh-client test cases.
   *
   * @param parser Option parser
   */
  public static void addGenericCmdlineOptions(OptionParser parser) {
    // Only the keytab and realm carry descriptions of their rules; the parser itself enforces none
    // of them, and the constructor does the checks.
    parser.accepts(OPTNAME_MGMT_HOME, "Directory of all CM jar files")
      .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_VERSION_TO_TEST, "CDH version to test")
      .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_KERBEROS_PRINCIPAL, "kerberos principal")
      .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_KERBEROS_KEYTAB, "kerberos keytab. Must be present if principal is " +
      "present")
      .withRequiredArg().ofType(String.class);
    parser.accepts(OPTNAME_RUNTIME_DIR, "Directory that can be used during test")
      .withRequiredArg().ofType(String.class);
    // No withRequiredArg here, so this is a bare flag with no value.
    parser.accepts(OPTNAME_RUN_TIMEOUT_TEST, "A flag indicating that timeout tests run.");
    parser.accepts(OPTNAME_KERBEROS_REALM,
        "The kerberos realm to use to construct fully-qualified principal names")
        .withRequiredArg().ofType(String.class);
  }

  public String getCdh5JarsDir() {
    return cdh5JarsDir;
  }
  
  public String getCdh6JarsDir() {
    return cdh6JarsDir;
  }
  
  public String getCdh7JarsDir() {
    return cdh7JarsDir;
  }

  public CdhVersion getVersionToTest() {
    return versionToTest;
  }

  public String getPrincipal() {
    return principal;
  }

  public String getKeytab() {
    return keytab;
  }

  public String getPwd() {
    return pwd;
  }

  public boolean runTimeoutTests() {
    return runTimeoutTests;
  }

  public CdhExecutorFactory getExecutorFactory() {
    return executorFactory;
  }

  public String getKrbRealm() {
    return realm;
  }
}
