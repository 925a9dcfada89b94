// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

/**
 * The rows from startRow (inclusive) to stopRow (exclusive); an empty key leaves that end open.
 */
public class Scan {
  private final byte[] startRow;
  private final byte[] stopRow;
  private int batch = -1;
  private boolean cacheBlocks = true;
  private boolean keyOnlyFilter;

  public Scan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  public void setBatch(int batch) {
    this.batch = batch;
  }

  public void setCacheBlocks(boolean cacheBlocks) {
    this.cacheBlocks = cacheBlocks;
  }

  public void setKeyOnlyFilter(boolean keyOnlyFilter) {
    this.keyOnlyFilter = keyOnlyFilter;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  public int getBatch() {
    return batch;
  }

  public boolean getCacheBlocks() {
    return cacheBlocks;
  }

  public boolean getKeyOnlyFilter() {
    return keyOnlyFilter;
  }
}
