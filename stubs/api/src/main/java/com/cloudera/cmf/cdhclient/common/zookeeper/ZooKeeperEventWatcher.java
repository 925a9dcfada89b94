// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.zookeeper;

import java.util.concurrent.TimeoutException;

public interface ZooKeeperEventWatcher {

  /**
   * Waits until the watched event has happened, up to the watcher's timeout.
   */
  void await() throws InterruptedException, TimeoutException;
}
