// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hdfs;

import java.io.IOException;

public interface DistributedFileSystem {

  /**
   * Asks the namenode for the file system's status; throws when it does not answer.
   */
  void getStatus() throws IOException;

  /**
   * Returns whether the namenode is in safe mode.
   */
  boolean setSafeMode(FsConstants.SafeModeAction action) throws IOException;
}
