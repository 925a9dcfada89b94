package systest.cdhclient.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import systest.cdhclient.Programs;

/**
 * Against the stubs' mini cluster (HDFS on localhost:8020).
 */
public class HdfsProgramTest {
  private static final String CONF_DIR = Programs.CONF + "hdfs";

  @Test
  public void checkWritesReadsAndDeletes() throws Exception {
    Programs.Run run = Programs.run(TestHdfsCdhClient.class,
        Programs.generic("--hdfs-conf-dir", CONF_DIR));
    assertEquals(run.toString(), 0, run.exitCode);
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

  @Test
  public void checkFailsWithoutNamenode() throws Exception {
    Path confDir = Files.createTempDirectory(Paths.get("target"), "hdfs");
    Files.write(confDir.resolve("core-site.xml"), ("<configuration><property><name>fs.defaultFS"
        + "</name><value>hdfs://localhost:8999</value></property></configuration>").getBytes());
    Programs.Run run = Programs.run(TestHdfsCdhClient.class,
        Programs.generic("--hdfs-conf-dir", confDir.toString()));
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failed to run hdfs client test for CDH6"));
  }
}
