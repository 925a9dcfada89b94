// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.zookeeper;

import java.io.IOException;
import java.util.List;

/**
 * A session with a ZooKeeper server. A failed server call throws IOException.
 */
public interface ZooKeeperClient {

  /**
   * A watcher that fires when path is created.
   */
  ZooKeeperEventWatcher getNodeCreationWatcher(String path, long timeoutMillis);

  /**
   * A watcher that fires once every one of paths is deleted.
   */
  ZooKeeperEventWatcher getNodeDeletionWatcher(List<String> paths, long timeoutMillis);

  boolean nodeExists(String path, ZooKeeperEventWatcher watcher)
      throws IOException, InterruptedException;

  void createPersistentNode(String path, byte[] data) throws IOException, InterruptedException;

  void createEphemeralNode(String path, byte[] data) throws IOException, InterruptedException;

  byte[] getNodeData(String path, ZooKeeperEventWatcher watcher)
      throws IOException, InterruptedException;

  /**
   * Returns once the server has synced path.
   */
  void sync(String path) throws IOException, InterruptedException;

  void deleteNode(String path) throws IOException, InterruptedException;

  void close() throws InterruptedException;
}
