// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.IOException;

public interface HConnection {

  HBaseAdmin getAdmin() throws IOException;

  /**
   * The host serving region of the named table, or null where it cannot be found.
   */
  String safeGetRegionHost(byte[] tableName, String tableNameString, HRegionInfo region);

  void close() throws IOException;
}
