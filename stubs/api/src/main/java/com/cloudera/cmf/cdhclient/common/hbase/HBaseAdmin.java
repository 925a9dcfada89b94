// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.IOException;

public interface HBaseAdmin {

  /**
   * Throws MasterNotRunningException when no master can be found.
   */
  String getActiveMasterHostname() throws IOException;

  ClusterStatus getClusterStatus() throws IOException;

  HRegionInterface getHRegionConnection(ServerName serverName) throws IOException;

  boolean tableExists(String tableName) throws IOException;

  /**
   * Creates the table with one column family, split at splitKeys.
   */
  void createTable(String tableName, String columnFamily, byte[][] splitKeys) throws IOException;

  void disableTable(String tableName) throws IOException;

  void deleteTable(String tableName) throws IOException;

  boolean isTableDisabled(byte[] tableName) throws IOException;

  HTableDescriptor[] listTables(boolean includeSystemTables) throws IOException;

  void close() throws IOException;
}
