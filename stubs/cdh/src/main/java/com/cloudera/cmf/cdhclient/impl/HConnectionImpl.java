// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.common.hbase.ClusterStatus;
import com.cloudera.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HRegionInfo;
import com.cloudera.cmf.cdhclient.common.hbase.HRegionInterface;
import com.cloudera.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.cloudera.cmf.cdhclient.common.hbase.MasterNotRunningException;
import com.cloudera.cmf.cdhclient.common.hbase.RegionLoad;
import com.cloudera.cmf.cdhclient.common.hbase.ServerName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.ClusterMetrics;
import org.apache.hadoop.hbase.RegionMetrics;
import org.apache.hadoop.hbase.Size;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionInfo;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;

class HConnectionImpl implements HConnection {
  private final Connection connection;
  private final Configuration conf;

  HConnectionImpl(Connection connection, Configuration conf) {
    this.connection = connection;
    this.conf = conf;
  }

  @Override
  public HBaseAdmin getAdmin() throws IOException {
    return new AdminImpl(connection.getAdmin());
  }

  @Override
  public String safeGetRegionHost(byte[] tableName, String tableNameString, HRegionInfo region) {
    try (RegionLocator locator = connection.getRegionLocator(TableName.valueOf(tableName))) {
      return locator.getRegionLocation(region.getStartKey()).getHostname();
    } catch (IOException | RuntimeException e) {
      System.err.println("No host found for a region of " + tableNameString + ": " + e);
      return null;
    }
  }

  @Override
  public void close() throws IOException {
    connection.close();
  }

  static HRegionInfo regionInfo(RegionInfo region) {
    return new HRegionInfo() {
      @Override
      public byte[] getStartKey() {
        return region.getStartKey();
      }

      @Override
      public byte[] getEndKey() {
        return region.getEndKey();
      }

      @Override
      public long getRegionId() {
        return region.getRegionId();
      }

      @Override
      public String getRegionNameStr() {
        return region.getRegionNameAsString();
      }
    };
  }

  private class AdminImpl implements HBaseAdmin {
    private final Admin admin;

    AdminImpl(Admin admin) {
      this.admin = admin;
    }

    @Override
    public String getActiveMasterHostname() throws IOException {
      try {
        org.apache.hadoop.hbase.client.HBaseAdmin.available(conf);
      } catch (org.apache.hadoop.hbase.MasterNotRunningException e) {
        throw new MasterNotRunningException(e);
      }
      return admin.getClusterMetrics(EnumSet.of(ClusterMetrics.Option.MASTER)).getMasterName()
          .getHostname();
    }

    @Override
    public ClusterStatus getClusterStatus() throws IOException {
      ClusterMetrics metrics =
          admin.getClusterMetrics(EnumSet.of(ClusterMetrics.Option.LIVE_SERVERS));
      return new ClusterStatus() {
        @Override
        public Collection<ServerName> getServers() {
          List<ServerName> servers = new ArrayList<ServerName>();
          for (org.apache.hadoop.hbase.ServerName server
              : metrics.getLiveServerMetrics().keySet()) {
            servers.add(new ServerName(server.getServerName()));
          }
          return servers;
        }

        @Override
        public Collection<RegionLoad> getRegionsLoad(ServerName serverName) {
          List<RegionLoad> loads = new ArrayList<RegionLoad>();
          for (RegionMetrics region : metrics.getLiveServerMetrics()
              .get(org.apache.hadoop.hbase.ServerName.valueOf(serverName.getServername()))
              .getRegionMetrics().values()) {
            loads.add(new RegionLoad() {
              @Override
              public int getStores() {
                return region.getStoreCount();
              }

              @Override
              public int getStorefiles() {
                return region.getStoreFileCount();
              }

              @Override
              public double getStorefileSizeMB() {
                return region.getStoreFileSize().get(Size.Unit.MEGABYTE);
              }

              @Override
              public double getMemstoreSizeMB() {
                return region.getMemStoreSize().get(Size.Unit.MEGABYTE);
              }

              @Override
              public double getStorefileIndexSizeMB() {
                return region.getStoreFileIndexSize().get(Size.Unit.MEGABYTE);
              }
            });
          }
          return loads;
        }
      };
    }

    @Override
    public HRegionInterface getHRegionConnection(ServerName serverName) {
      return () -> {
        List<HRegionInfo> regions = new ArrayList<HRegionInfo>();
        for (RegionInfo region : admin.getRegions(
            org.apache.hadoop.hbase.ServerName.valueOf(serverName.getServername()))) {
          regions.add(regionInfo(region));
        }
        return regions;
      };
    }

    @Override
    public boolean tableExists(String tableName) throws IOException {
      return admin.tableExists(TableName.valueOf(tableName));
    }

    @Override
    public void createTable(String tableName, String columnFamily, byte[][] splitKeys)
        throws IOException {
      admin.createTable(TableDescriptorBuilder.newBuilder(TableName.valueOf(tableName))
          .setColumnFamily(ColumnFamilyDescriptorBuilder.of(columnFamily)).build(), splitKeys);
    }

    @Override
    public void disableTable(String tableName) throws IOException {
      admin.disableTable(TableName.valueOf(tableName));
    }

    @Override
    public void deleteTable(String tableName) throws IOException {
      admin.deleteTable(TableName.valueOf(tableName));
    }

    @Override
    public boolean isTableDisabled(byte[] tableName) throws IOException {
      return admin.isTableDisabled(TableName.valueOf(tableName));
    }

    @Override
    public HTableDescriptor[] listTables(boolean includeSystemTables) throws IOException {
      List<TableDescriptor> tables = admin.listTableDescriptors(Pattern.compile(".*"),
          includeSystemTables);
      HTableDescriptor[] descriptors = new HTableDescriptor[tables.size()];
      for (int i = 0; i < descriptors.length; i++) {
        TableName name = tables.get(i).getTableName();
        descriptors[i] = new HTableDescriptor() {
          @Override
          public byte[] getName() {
            return name.getName();
          }

          @Override
          public String getNameAsString() {
            return name.getNameAsString();
          }
        };
      }
      return descriptors;
    }

    @Override
    public void close() throws IOException {
      admin.close();
    }
  }
}
