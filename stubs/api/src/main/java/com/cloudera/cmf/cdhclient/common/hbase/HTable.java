// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.IOException;
import java.util.List;

public interface HTable {

  byte[] getTableName();

  /**
   * The table's name, or "__CM_UNKNOWN_TABLE_NAME__" where it cannot be had.
   */
  String safeGetTableName();

  void put(byte[] row, byte[] family, byte[] qualifier, byte[] value) throws IOException;

  /**
   * The table's regions in key order.
   */
  List<HRegionInfo> getRegions() throws IOException;

  ResultScanner getScanner(Scan scan) throws IOException;

  void close() throws IOException;
}
