// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hdfs;

import java.io.IOException;

public interface FSDataInputStream {

  /**
   * Fills buffer from position on; fails if the file ends first.
   */
  void readFully(long position, byte[] buffer) throws IOException;

  void close() throws IOException;
}
