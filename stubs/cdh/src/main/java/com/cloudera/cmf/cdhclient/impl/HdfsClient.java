// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.cloudera.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.cloudera.cmf.cdhclient.common.hdfs.FileSystem;
import com.cloudera.cmf.cdhclient.common.hdfs.FsConstants;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;

/**
 * Adapts one FileSystem to both interfaces, mapping strings to Path; setSafeMode casts to HDFS's
 * DistributedFileSystem, so another file system throws ClassCastException, and matches actions by
 * enum name.
 */
class HdfsClient implements FileSystem, DistributedFileSystem {
  private final org.apache.hadoop.fs.FileSystem fs;

  HdfsClient(org.apache.hadoop.fs.FileSystem fs) {
    this.fs = fs;
  }

  @Override
  public OutputStream create(String path, boolean overwrite) throws IOException {
    return fs.create(new Path(path), overwrite);
  }

  @Override
  public FSDataInputStream open(String path) throws IOException {
    org.apache.hadoop.fs.FSDataInputStream in = fs.open(new Path(path));
    return new FSDataInputStream() {
      @Override
      public void readFully(long position, byte[] buffer) throws IOException {
        in.readFully(position, buffer);
      }

      @Override
      public void close() throws IOException {
        in.close();
      }
    };
  }

  @Override
  public boolean delete(String path, boolean recursive) throws IOException {
    return fs.delete(new Path(path), recursive);
  }

  @Override
  public void close() throws IOException {
    fs.close();
  }

  @Override
  public void getStatus() throws IOException {
    fs.getStatus();
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean setSafeMode(FsConstants.SafeModeAction action) throws IOException {
    return ((org.apache.hadoop.hdfs.DistributedFileSystem) fs)
        .setSafeMode(HdfsConstants.SafeModeAction.valueOf(action.name()));
  }

  @Override
  public String toString() {
    return fs.toString();
  }
}
