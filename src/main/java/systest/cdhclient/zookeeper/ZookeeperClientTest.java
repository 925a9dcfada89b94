package systest.cdhclient.zookeeper;

import com.cloudera.cmf.cdhclient.CdhContext;
import com.cloudera.cmf.cdhclient.CdhVersion;
import com.cloudera.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.cloudera.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

import systest.cdhclient.CdhClientTest;

/**
 * Creates a persistent root and an ephemeral child, then deletes the child before the root. call()
 * returns 0 on success or -1 on any exception, and keeps that value for printResults.
 */
public class ZookeeperClientTest implements CdhClientTest {

  private int result;
  private final String zkServerAddr;
  private final CdhVersion cdhVersion;
  private static final String ROOT_NODE = "/zookeeper_canary_systest_root";
  private static final String CHILD_NODE = ROOT_NODE + "/canary_child";

  /**
   * Values are in milliseconds and are passed to the client when it connects.
   */
  final protected static long CONNECTION_TIMEOUT_MILLIS = 10000;
  final protected static long SESSION_TIMEOUT_MILLIS = 30000;
  private static final long OPERATION_TIMEOUT_MILLIS = 30000;

  public ZookeeperClientTest(String zkServerAddr, boolean isSecurityEnabled,
      CdhVersion cdhVersion) {
    this.zkServerAddr = zkServerAddr;
    this.cdhVersion = cdhVersion;
  }

  @Override
  public void printResults() {
    if (0 != result) {
      System.out.println("Failed to run ZK client test for " + cdhVersion);
      return;
    }
    System.out.println("Successfully ran ZK client test for " + cdhVersion);
  }

  @Override
  public Integer call() {
    ZooKeeperClient zkClient = null;
    try {
      zkClient = CdhContext
          .getCurrentContext()
          .getHadoopFactory()
          .getZooKeeperServerClient(zkServerAddr, CONNECTION_TIMEOUT_MILLIS,
              SESSION_TIMEOUT_MILLIS);

      // Register a watch for root node creation.
      ZooKeeperEventWatcher nodeCreationWatcher = zkClient.getNodeCreationWatcher(
          ROOT_NODE, OPERATION_TIMEOUT_MILLIS);
      // Check the root node, attaching the creation watch to it.
      zkClient.nodeExists(ROOT_NODE, nodeCreationWatcher);

      // Create the root node.
      String canaryRootContents = "Systest ZooKeeper canary root, created at "
          + new Instant().toDateTime();
      // The creation watch is attached before the node is created, so the creation event cannot be
      // missed.
      zkClient.createPersistentNode(ROOT_NODE,
          canaryRootContents.getBytes("UTF-8"));

      // Wait for the ZK server.
      nodeCreationWatcher.await();

      // Create an ephemeral child node. Ephemeral nodes are useful for detecting whether a client is
      // active, because they are automatically deleted by the server when the client disconnects from
      // it.
      zkClient.createEphemeralNode(CHILD_NODE, CHILD_NODE.getBytes("UTF-8"));

      // Create a 'deletion' watch on this just-created ephemeral child node.
      List<String> childNodePaths = Lists.newLinkedList();
      // The deletion watcher takes a list of paths; here it holds only the child.
      childNodePaths.add(CHILD_NODE);
      ZooKeeperEventWatcher nodeDeletionWatcher = zkClient.getNodeDeletionWatcher(childNodePaths,
          OPERATION_TIMEOUT_MILLIS);

      // Register a data watch on the child node. Relevant when we listen for the node deletion below.
      zkClient.getNodeData(CHILD_NODE, nodeDeletionWatcher);

      // Sync the root node path before deleting.
      zkClient.sync(ROOT_NODE);

      // Test node deletion
      zkClient.deleteNode(CHILD_NODE);
      // Wait for deletion of the child. The watch was registered above, so the deletion event
      // is received even if the deletion completes before the wait starts.
      nodeDeletionWatcher.await();

      // Now that the child node has been deleted, the root node can be deleted.
      zkClient.deleteNode(ROOT_NODE);

      result = 0;
    } catch (Exception e) {
      // Any exception, from connecting through the final delete, skips the remaining steps and
      // records -1.
      System.err.println("Failed to run ZK client test: " + e);
      result = -1;
    } finally {
      // The client is closed on every path, so a failed step leaves no session open.
      try {
        if (null != zkClient) {
          zkClient.close();
        }
      } catch (InterruptedException e) {
        result = -1;
      }
    }
    return result;
  }
}
