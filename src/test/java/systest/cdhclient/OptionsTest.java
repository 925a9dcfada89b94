/*
 * Runs each client program in a child JVM through Programs.run with an option set it should
 * refuse, and checks that the refusal exits with 255 and prints the usage text. The usage text is
 * recognized by its mention of --mgmt-home. The cases are missing program options, an unknown test
 * version, a mgmt-home folder without every version subfolder, and a principal given without a
 * keytab.
 */
package systest.cdhclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import systest.cdhclient.hbase.TestHBaseCdhClient;
import systest.cdhclient.hbase.canary.TestHBaseCanaryCdhClient;
import systest.cdhclient.hdfs.TestHdfsCdhClient;
import systest.cdhclient.mapred.TestMapredCdhClient;
import systest.cdhclient.mapred.thrift.TestHueJobCdhClient;
import systest.cdhclient.zookeeper.TestZookeeperCdhClient;

public class OptionsTest {

  /**
   * Passes run.toString() as the assertion message, so a failure shows the exit code and the
   * child's whole output.
   */
  private static void assertHelp(Programs.Run run) {
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.toString(), run.output.contains("--mgmt-home"));
  }

  @Test
  public void everyProgramRefusesItsMissingOptions() throws Exception {
    // Programs.generic() with no extras gives only the shared options, so each program lacks its
    // own options, such as --zk-addr or --hdfs-conf-dir.
    for (Class<?> program : new Class<?>[] {TestZookeeperCdhClient.class, TestHdfsCdhClient.class,
        TestHBaseCdhClient.class, TestHBaseCanaryCdhClient.class, TestMapredCdhClient.class,
        TestHueJobCdhClient.class}) {
      assertHelp(Programs.run(program, Programs.generic()));
    }
  }

  @Test
  public void unknownVersionGivesHelp() throws Exception {
    // Every option is usable except cdh9, which matches none of CDH5, CDH6 or CDH7.
    Programs.Run run = Programs.run(TestZookeeperCdhClient.class, "--zk-addr", "127.0.0.1:2181",
        "--mgmt-home", Programs.MGMT_HOME, "--test-version", "cdh9", "--pwd", "target");
    assertHelp(run);
  }

  @Test
  public void mgmtHomeLackingAVersionFolderGivesHelp() throws Exception {
    Path mgmtHome = Files.createTempDirectory(Paths.get("target"), "mgmt");
    // Only cdh5 and cdh6 exist, so cdh7 is missing even though cdh6 is the version asked for.
    Files.createDirectory(mgmtHome.resolve("cdh5"));
    Files.createDirectory(mgmtHome.resolve("cdh6"));
    Programs.Run run = Programs.run(TestZookeeperCdhClient.class, "--zk-addr", "127.0.0.1:2181",
        "--mgmt-home", mgmtHome.toString(), "--test-version", "cdh6", "--pwd", "target");
    assertHelp(run);
    assertTrue(run.output.contains("cdh7 is invalid"));
  }

  @Test
  public void principalWithoutKeytabGivesHelp() throws Exception {
    // --hdfs-conf-dir is present, so the principal without --keytab is what should bring up the
    // help.
    assertHelp(Programs.run(TestHdfsCdhClient.class,
        Programs.generic("--hdfs-conf-dir", "target", "--principal", "tester")));
  }
}
