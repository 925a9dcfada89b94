package systest.cdhclient;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in a child JVM, as a user would: the programs' runtime classpath, the
 * stubs' mgmt-home, and the servers and client config files of stubs/servers.sh.
 */
public class Programs {
  public static final String CONF = "stubs/target/run/conf/";
  public static final String MGMT_HOME = "stubs/mgmt-home/target/mgmt-home";
  /**
   * The JVM option and program options of a login to the stubs' KDC (realm EXAMPLE.COM, keytab
   * with tester, hdfs/localhost and mapred/localhost).
   */
  public static final List<String> KRB5_CONF =
      Arrays.asList("-Djava.security.krb5.conf=" + CONF + "krb5.conf");

  public static String[] login(String principal, String... extra) {
    List<String> args = new ArrayList<String>(Arrays.asList(extra));
    args.addAll(Arrays.asList("--principal", principal, "--keytab", CONF + "test.keytab",
        "--realm", "EXAMPLE.COM"));
    return args.toArray(new String[0]);
  }

  public static class Run {
    public final int exitCode;
    public final String output;

    Run(int exitCode, String output) {
      this.exitCode = exitCode;
      this.output = output;
    }

    @Override
    public String toString() {
      return "exit " + exitCode + ":\n" + output;
    }
  }

  /**
   * The generic options for CDH6, a fresh --pwd, then extra.
   */
  public static String[] generic(String... extra) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList("--mgmt-home", MGMT_HOME,
        "--test-version", "cdh6", "--pwd",
        Files.createTempDirectory(Paths.get("target"), "pwd").toString()));
    args.addAll(Arrays.asList(extra));
    return args.toArray(new String[0]);
  }

  /**
   * Runs program with its own options and the generic ones; jvmOptions go before the class.
   */
  public static Run run(Class<?> program, List<String> jvmOptions, String... args)
      throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
        "target/classes" + File.pathSeparator
            + new String(Files.readAllBytes(Paths.get("target/runtime.cp")), UTF_8).trim()));
    command.addAll(jvmOptions);
    command.add(program.getName());
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), UTF_8);
    return new Run(process.waitFor(), output);
  }

  public static Run run(Class<?> program, String... args) throws Exception {
    return run(program, new ArrayList<String>(), args);
  }
}
