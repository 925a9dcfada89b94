package systest.cdhclient.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import systest.cdhclient.Programs;

/**
 * Against the stubs' ZooKeeper on 127.0.0.1:2181.
 */
public class ZookeeperProgramTest {

  @Test
  public void checkPassesAndLeavesNoNode() throws Exception {
    // A root node left behind would make the second run's create fail.
    for (int i = 0; i < 2; i++) {
      Programs.Run run = Programs.run(TestZookeeperCdhClient.class,
          Programs.generic("--zk-addr", "127.0.0.1:2181"));
      assertEquals(run.toString(), 0, run.exitCode);
      // The message names CDH6 because Programs.generic() passes --test-version cdh6.
      assertTrue(run.output.contains("Successfully ran ZK client test for CDH6"));
    }
  }

  @Test
  public void checkFailsWithoutServer() throws Exception {
    Programs.Run run = Programs.run(TestZookeeperCdhClient.class,
        Programs.generic("--zk-addr", "127.0.0.1:2999"));
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failed to run ZK client test for CDH6"));
  }
}
