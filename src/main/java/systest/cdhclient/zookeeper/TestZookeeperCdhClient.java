/*
 * Command-line entry point for a ZooKeeper client test: it reads the server address and generic
 * options, checks that no Hadoop jar is on the classpath, then hands a ZooKeeper test task to a
 * shared runner and exits with its status. parseArgs must succeed before runTest, because runTest
 * reads the fields it sets.
 */
package systest.cdhclient.zookeeper;

import java.io.IOException;
import java.security.InvalidParameterException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import systest.cdhclient.CdhClientTestConfig;
import systest.cdhclient.CdhClientTestUtil;

/**
 * This test creates the following tree in Zookeeper
 *
 *                   <root>
 *              /zookeeper_canary_systest_root
 *                          |
 *     /zookeeper_canary_systest_root/canary_child
 *
 */
public class TestZookeeperCdhClient {

  private static final String ZK_SERVER_ADDR = "zk-addr";
  private String zk_addr;
  private CdhClientTestConfig conf;

  /**
   * Returns false for null arguments without printing help; otherwise a missing address and
   * invalid generic options are both recorded, so help prints once for either failure.
   */
  public boolean parseArgs(String[] args) throws IOException {
    if (args == null) {
      return false;
    }

    OptionParser parser = new OptionParser();
    parser.accepts(ZK_SERVER_ADDR, "ZooKeeper server client end point")
        .withRequiredArg()
        .ofType(String.class);

    CdhClientTestConfig.addGenericCmdlineOptions(parser);
    OptionSet options = parser.parse(args);
    boolean errorEncountered = false;
    if (options.has(ZK_SERVER_ADDR)) {
      zk_addr = (String) options.valueOf(ZK_SERVER_ADDR);
    } else {
      errorEncountered = true;
    }

    // Parse generic options.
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

  public static void main(String[] args) throws IOException {
    TestZookeeperCdhClient cdhClientZkTest = new TestZookeeperCdhClient();
    // Exits with -1 when parsing fails, so runTest never sees unset fields.
    if (!cdhClientZkTest.parseArgs(args)) {
      System.exit(-1);
    }
    System.exit(cdhClientZkTest.runTest());
  }

  private int runTest() {
    System.out.println(
        "Running cdh-client ZK test for cdh version: " + conf.getVersionToTest());
    // Before we continue, make sure there are no Hadoop jars on the classpath.
    try {
      CdhClientTestUtil.verifyNoHadoopJar();
      System.out.println("No hadoop-core jar found in the classpath. Continuing test.");
    } catch (RuntimeException ex) {
      // Any runtime exception from the classpath check ends the test with -1 before the ZooKeeper
      // task is built.
      return -1;
    }
    // Security stays off and goes unchanged to both the task and the runner.
    boolean isSecurityEnabled = false;
    ZookeeperClientTest zkTestTask =
        new ZookeeperClientTest(zk_addr, isSecurityEnabled, conf.getVersionToTest());
    return CdhClientTestUtil.runCdhClientTest(conf, zkTestTask, isSecurityEnabled);
  }
}
