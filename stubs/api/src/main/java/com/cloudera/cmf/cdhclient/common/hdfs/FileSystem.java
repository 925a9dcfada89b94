// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hdfs;

import java.io.IOException;
import java.io.OutputStream;

public interface FileSystem {

  OutputStream create(String path, boolean overwrite) throws IOException;

  FSDataInputStream open(String path) throws IOException;

  boolean delete(String path, boolean recursive) throws IOException;

  void close() throws IOException;
}
