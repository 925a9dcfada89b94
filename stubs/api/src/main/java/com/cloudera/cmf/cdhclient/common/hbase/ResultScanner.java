// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;

public interface ResultScanner extends Closeable {

  /**
   * The next row, or null after the last.
   */
  Result next() throws IOException;

  @Override
  void close();
}
