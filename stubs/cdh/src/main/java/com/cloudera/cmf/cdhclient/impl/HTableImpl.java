// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.common.hbase.HRegionInfo;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;
import com.cloudera.cmf.cdhclient.common.hbase.Result;
import com.cloudera.cmf.cdhclient.common.hbase.ResultScanner;
import com.cloudera.cmf.cdhclient.common.hbase.Scan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;

/**
 * Wraps one HBase table from a connection it owns: puts write one cell, getRegions converts every
 * region location through HConnectionImpl.regionInfo, and scanners copy start, stop, cache-blocks,
 * positive batch and the key-only flag, returning only each row's key. Closing closes table then
 * connection.
 */
class HTableImpl implements HTable {
  private final Connection connection;
  private final TableName name;
  private final Table table;

  HTableImpl(Connection connection, TableName name) throws IOException {
    this.connection = connection;
    this.name = name;
    this.table = connection.getTable(name);
  }

  @Override
  public byte[] getTableName() {
    return name.getName();
  }

  @Override
  public String safeGetTableName() {
    return name.getNameAsString();
  }

  @Override
  public void put(byte[] row, byte[] family, byte[] qualifier, byte[] value) throws IOException {
    table.put(new Put(row).addColumn(family, qualifier, value));
  }

  @Override
  public List<HRegionInfo> getRegions() throws IOException {
    List<HRegionInfo> regions = new ArrayList<HRegionInfo>();
    try (RegionLocator locator = connection.getRegionLocator(name)) {
      for (HRegionLocation location : locator.getAllRegionLocations()) {
        regions.add(HConnectionImpl.regionInfo(location.getRegion()));
      }
    }
    return regions;
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {
    org.apache.hadoop.hbase.client.Scan hbaseScan = new org.apache.hadoop.hbase.client.Scan()
        .withStartRow(scan.getStartRow()).withStopRow(scan.getStopRow())
        .setCacheBlocks(scan.getCacheBlocks());
    if (scan.getBatch() > 0) {
      hbaseScan.setBatch(scan.getBatch());
    }
    if (scan.getKeyOnlyFilter()) {
      hbaseScan.setFilter(new KeyOnlyFilter());
    }
    org.apache.hadoop.hbase.client.ResultScanner scanner = table.getScanner(hbaseScan);
    return new ResultScanner() {
      @Override
      public Result next() throws IOException {
        org.apache.hadoop.hbase.client.Result row = scanner.next();
        return null == row ? null : row::getRow;
      }

      @Override
      public void close() {
        scanner.close();
      }
    };
  }

  @Override
  public void close() throws IOException {
    table.close();
    connection.close();
  }
}
