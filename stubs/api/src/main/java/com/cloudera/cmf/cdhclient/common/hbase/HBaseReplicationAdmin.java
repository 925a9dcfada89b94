// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.IOException;
import java.util.Map;

public interface HBaseReplicationAdmin {

  int getPeersCount() throws IOException;

  /**
   * Each replication peer's id and cluster key.
   */
  Map<String, String> listPeers() throws IOException;

  void close() throws IOException;
}
