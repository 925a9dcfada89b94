// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.cloudera.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Holds one ZooKeeper session, opened by the constructor, which waits on a latch for SyncConnected
 * and closes the handle if the wait times out. Watchers are single-use: an EventWatcher removes
 * each path as its event type arrives and releases await once the set empties; events for other
 * types or paths are ignored. KeeperExceptions become IOExceptions, nodes get open ACLs, deletes
 * ignore the version, and sync blocks until its callback reports a result code.
 */
class ZooKeeperClientImpl implements ZooKeeperClient {
  private final ZooKeeper zk;

  /**
   * Waits up to connectionTimeoutMillis for the session.
   */
  ZooKeeperClientImpl(String address, long connectionTimeoutMillis, long sessionTimeoutMillis)
      throws IOException, InterruptedException {
    CountDownLatch connected = new CountDownLatch(1);
    zk = new ZooKeeper(address, (int) sessionTimeoutMillis, event -> {
      if (Watcher.Event.KeeperState.SyncConnected == event.getState()) {
        connected.countDown();
      }
    });
    if (!connected.await(connectionTimeoutMillis, TimeUnit.MILLISECONDS)) {
      zk.close();
      throw new IOException("No ZooKeeper session with " + address + " after "
          + connectionTimeoutMillis + "ms");
    }
  }

  /**
   * Fires when the last of its paths has seen its event.
   */
  private static class EventWatcher implements Watcher, ZooKeeperEventWatcher {
    private final Event.EventType type;
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final long timeoutMillis;
    private final CountDownLatch done = new CountDownLatch(1);

    EventWatcher(Event.EventType type, List<String> paths, long timeoutMillis) {
      this.type = type;
      this.pending.addAll(paths);
      this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void process(WatchedEvent event) {
      if (type == event.getType() && pending.remove(event.getPath()) && pending.isEmpty()) {
        done.countDown();
      }
    }

    @Override
    public void await() throws InterruptedException, TimeoutException {
      if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
        throw new TimeoutException(type + " not seen for " + pending + " in " + timeoutMillis
            + "ms");
      }
    }
  }

  private interface ZkCall<T> {
    T call() throws KeeperException, InterruptedException;
  }

  private static <T> T run(ZkCall<T> call) throws IOException, InterruptedException {
    try {
      return call.call();
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  @Override
  public ZooKeeperEventWatcher getNodeCreationWatcher(String path, long timeoutMillis) {
    return new EventWatcher(Watcher.Event.EventType.NodeCreated, List.of(path), timeoutMillis);
  }

  @Override
  public ZooKeeperEventWatcher getNodeDeletionWatcher(List<String> paths, long timeoutMillis) {
    return new EventWatcher(Watcher.Event.EventType.NodeDeleted, paths, timeoutMillis);
  }

  @Override
  public boolean nodeExists(String path, ZooKeeperEventWatcher watcher)
      throws IOException, InterruptedException {
    return null != run(() -> zk.exists(path, (Watcher) watcher));
  }

  @Override
  public void createPersistentNode(String path, byte[] data)
      throws IOException, InterruptedException {
    run(() -> zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT));
  }

  @Override
  public void createEphemeralNode(String path, byte[] data)
      throws IOException, InterruptedException {
    run(() -> zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL));
  }

  @Override
  public byte[] getNodeData(String path, ZooKeeperEventWatcher watcher)
      throws IOException, InterruptedException {
    return run(() -> zk.getData(path, (Watcher) watcher, null));
  }

  @Override
  public void sync(String path) throws IOException, InterruptedException {
    CountDownLatch synced = new CountDownLatch(1);
    int[] rc = new int[1];
    zk.sync(path, (code, syncedPath, ctx) -> {
      rc[0] = code;
      synced.countDown();
    }, null);
    synced.await();
    if (KeeperException.Code.OK.intValue() != rc[0]) {
      throw new IOException(KeeperException.create(KeeperException.Code.get(rc[0]), path));
    }
  }

  @Override
  public void deleteNode(String path) throws IOException, InterruptedException {
    run(() -> {
      zk.delete(path, -1);
      return null;
    });
  }

  @Override
  public void close() throws InterruptedException {
    zk.close();
  }
}
