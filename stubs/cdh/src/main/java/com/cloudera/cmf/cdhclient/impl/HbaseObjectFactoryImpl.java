// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.CdhHbaseObjectFactory;
import com.cloudera.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.replication.ReplicationPeerDescription;

/**
 * Builds HBase clients, each call on a connection of its own over the layered configuration:
 * HConnectionImpl is also handed that configuration, and the replication admin maps peer ids, in
 * sorted order, to cluster keys and closes its admin before the connection.
 */
public class HbaseObjectFactoryImpl implements CdhHbaseObjectFactory {
  private final Map<String, String> config;

  public HbaseObjectFactoryImpl(Map<String, String> config) {
    this.config = config;
  }

  /**
   * HBase's defaults, then the executor's settings, then these.
   */
  private Configuration conf(Map<String, String> settings) {
    Configuration conf = HBaseConfiguration.create();
    config.forEach(conf::set);
    settings.forEach(conf::set);
    return conf;
  }

  @Override
  public HConnection getConnection(Map<String, String> settings) throws IOException {
    Configuration conf = conf(settings);
    return new HConnectionImpl(ConnectionFactory.createConnection(conf), conf);
  }

  /**
   * The table owns its connection and closes it with itself.
   */
  @Override
  public HTable createTable(Map<String, String> settings, byte[] tableName) throws IOException {
    return new HTableImpl(ConnectionFactory.createConnection(conf(settings)),
        TableName.valueOf(tableName));
  }

  @Override
  public HBaseReplicationAdmin createReplicationAdmin(Map<String, String> settings)
      throws IOException {
    Connection connection = ConnectionFactory.createConnection(conf(settings));
    Admin admin = connection.getAdmin();
    return new HBaseReplicationAdmin() {
      @Override
      public int getPeersCount() throws IOException {
        return admin.listReplicationPeers().size();
      }

      @Override
      public Map<String, String> listPeers() throws IOException {
        Map<String, String> peers = new TreeMap<String, String>();
        for (ReplicationPeerDescription peer : admin.listReplicationPeers()) {
          peers.put(peer.getPeerId(), peer.getPeerConfig().getClusterKey());
        }
        return peers;
      }

      @Override
      public void close() throws IOException {
        admin.close();
        connection.close();
      }
    };
  }
}
