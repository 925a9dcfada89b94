/*
 * Runs the HBase check and canary programs in child JVMs against the standalone HBase, and judges
 * each run by its exit code and lines of its output. assertPassed gathers the markers of a passing
 * check: exit 0, an active master on localhost, one region server, region store file sizes, and no
 * table left over. The Kerberos case expects the login as nobody to fail with exit 255. The
 * failure case writes a config that points the ZooKeeper client port away from HBase.
 */
package systest.cdhclient.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import systest.cdhclient.Programs;
import systest.cdhclient.hbase.canary.TestHBaseCanaryCdhClient;

/**
 * Against the stubs' standalone HBase (its ZooKeeper on 127.0.0.1:2182), which holds the tables
 * canary_split, canary_plain and canary_disabled (disabled).
 */
public class HBaseProgramTest {
  /**
   * A single file, passed with --hb-conf, unlike the HDFS tests' config directory.
   */
  private static final String HB_CONF = Programs.CONF + "hbase-site.xml";

  private static void assertPassed(Programs.Run run) {
    // The programs exit 0 on success and 255 on failure, and the tests below use both codes.
    assertEquals(run.toString(), 0, run.exitCode);
    // Each check drops its table, so a later one finds none left.
    assertFalse(run.output.contains("left  from previous test"));
    assertTrue(run.output.contains("Got results for active master at: localhost"));
    // The standalone HBase runs one region server, so exactly one should be listed.
    assertTrue(run.output.contains("1 servers were found:"));
    assertTrue(run.output.contains("HRegionInfo:storefileSizeMB:"));
  }

  @Test
  public void checkPasses() throws Exception {
    assertPassed(Programs.run(TestHBaseCdhClient.class, Programs.generic("--hb-conf", HB_CONF)));
  }

  @Test
  public void timeoutChecksPass() throws Exception {
    Programs.Run run = Programs.run(TestHBaseCdhClient.class,
        Programs.generic("--hb-conf", HB_CONF, "--timeout-tests"));
    assertPassed(run);
    assertTrue(run.output.contains("Timeout test succeeded"));
    // The timeout check reports each poll, so this line shows it polled at least ten times.
    assertTrue(run.output.contains("Polling hbase for the 10 time."));
  }

  @Test
  public void checkLogsInFromTheKeytab() throws Exception {
    // The check itself runs without security; the login alone turns Kerberos on.
    Programs.Run run = Programs.run(TestHBaseCdhClient.class, Programs.KRB5_CONF,
        Programs.generic(Programs.login("nobody", "--hb-conf", HB_CONF)));
    // nobody is not in the keytab, which holds tester, hdfs/localhost and mapred/localhost, so the
    // login fails before any HBase work.
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("failure to login: for principal: nobody"));
  }

  @Test
  public void canaryPasses() throws Exception {
    // The canary also needs an HDFS config file, while the plain check needs only --hb-conf.
    Programs.Run run = Programs.run(TestHBaseCanaryCdhClient.class, Programs.generic("--hb-conf",
        HB_CONF, "--hdfs-conf", Programs.CONF + "hdfs/hdfs-site.xml"));
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.output.contains("Success! :)"));
  }

  @Test
  public void checkAndCanaryFailWithoutHBase() throws Exception {
    Path hbConf = Files.createTempFile(Paths.get("target"), "hbase", ".xml");
    // Only the ZooKeeper client port changes, to 2999 instead of the stubs' 2182, so the client
    // finds no HBase through it.
    Files.write(hbConf, ("<configuration><property><name>hbase.zookeeper.property.clientPort"
        + "</name><value>2999</value></property></configuration>").getBytes());
    Programs.Run run = Programs.run(TestHBaseCdhClient.class,
        Programs.generic("--hb-conf", hbConf.toString()));
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failed to run hbase client test for CDH6"));
    run = Programs.run(TestHBaseCanaryCdhClient.class,
        Programs.generic("--hb-conf", hbConf.toString(), "--hdfs-conf", hbConf.toString()));
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failure. :("));
  }
}
