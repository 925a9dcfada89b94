/*
 * Runs TestHdfsCdhClient in child JVMs against the unsecured mini cluster and the Kerberos-secured
 * HDFS. The checks cover a write, read and delete of a test file, the timeout checks, a run
 * against a namenode port with nothing behind it, and logins as a principal inside and outside the
 * keytab. One test instead calls CdhClientTestUtil.waitForProcess directly, on a shell child that
 * writes more to stderr than a pipe holds.
 */
package systest.cdhclient.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import systest.cdhclient.CdhClientTestUtil;
import systest.cdhclient.Programs;

/**
 * Against the stubs' mini cluster (HDFS on localhost:8020), and their secured HDFS
 * (localhost:9020) and KDC.
 */
public class HdfsProgramTest {
  private static final String CONF_DIR = Programs.CONF + "hdfs";

  /**
   * KRB5_CONF becomes a JVM option before the class name, and login appends --principal, --keytab
   * and --realm after --hdfs-conf-dir.
   */
  private static Programs.Run runSecured(String principal) throws Exception {
    return Programs.run(TestHdfsCdhClient.class, Programs.KRB5_CONF, Programs.generic(
        Programs.login(principal, "--hdfs-conf-dir", Programs.CONF + "secure-hdfs")));
  }

  @Test
  public void checkWritesReadsAndDeletes() throws Exception {
    Programs.Run run = Programs.run(TestHdfsCdhClient.class,
        Programs.generic("--hdfs-conf-dir", CONF_DIR));
    assertEquals(run.toString(), 0, run.exitCode);
    // Without Kerberos, the file lives under the home of the OS user running the tests. The
    // secured run below uses /user/tester instead.
    assertTrue(run.output.contains(" read \"Test file created by Cloudera for CDH HDFS client test"
        + "\" from /user/" + System.getProperty("user.name") + "/cdh-client-test/cdh3-hdfs-test"));
    assertTrue(run.output.contains(" deleted \"/user/"));
    assertTrue(run.output.contains("The namenode is not in safe mode"));
  }

  @Test
  public void timeoutChecksPass() throws Exception {
    Programs.Run run = Programs.run(TestHdfsCdhClient.class,
        Programs.generic("--hdfs-conf-dir", CONF_DIR, "--timeout-tests"));
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.output.contains("Hdfs Timeout test succeeded"));
    assertTrue(run.output.contains("Poll loop took "));
  }

  /**
   * The timeout turns a stalled wait into a test failure instead of a hung build.
   */
  @Test(timeout = 60000)
  public void timeoutServerWaitDrainsAFullStderr() throws Exception {
    // More than a pipe holds, on stderr, before stdout closes.
    Process proc = new ProcessBuilder("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' e >&2; "
        + "echo done").start();
    // Exit 0 comes back only if waitForProcess lets the child finish writing its 200000 bytes of
    // stderr and then its echo.
    assertEquals(0, CdhClientTestUtil.waitForProcess(proc));
  }

  @Test
  public void checkFailsWithoutNamenode() throws Exception {
    Path confDir = Files.createTempDirectory(Paths.get("target"), "hdfs");
    // fs.defaultFS points to port 8999, where no namenode runs; the mini cluster's namenode is on
    // 8020.
    Files.write(confDir.resolve("core-site.xml"), ("<configuration><property><name>fs.defaultFS"
        + "</name><value>hdfs://localhost:8999</value></property></configuration>").getBytes());
    Programs.Run run = Programs.run(TestHdfsCdhClient.class,
        Programs.generic("--hdfs-conf-dir", confDir.toString()));
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failed to run hdfs client test for CDH6"));
  }

  @Test
  public void securedCheckLogsInAndPasses() throws Exception {
    Programs.Run run = runSecured("tester");
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.output.contains("Successfully logged in: principal: tester"));
    // _HOST is Hadoop's placeholder for the server's host name in a service principal.
    assertTrue(run.output.contains("Using service principal: hdfs/_HOST@EXAMPLE.COM"));
    assertTrue(run.output.contains(" deleted \"/user/tester/cdh-client-test/cdh3-hdfs-test\""));
  }

  @Test
  public void loginFailsForPrincipalNotInKeytab() throws Exception {
    // nobody is not in the keytab, so the login fails and the program reports the whole test as
    // failed.
    Programs.Run run = runSecured("nobody");
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failed to run hdfs client test for CDH6"));
  }
}
