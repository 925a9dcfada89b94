// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient;

import com.cloudera.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;

import java.io.IOException;
import java.util.Map;

/**
 * The version side's HBase clients, built from HBase settings.
 */
public interface CdhHbaseObjectFactory {

  HConnection getConnection(Map<String, String> conf) throws IOException;

  HTable createTable(Map<String, String> conf, byte[] tableName) throws IOException;

  HBaseReplicationAdmin createReplicationAdmin(Map<String, String> conf) throws IOException;
}
