// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hdfs;

public final class FsConstants {
  private FsConstants() {
  }

  public enum SafeModeAction {
    SAFEMODE_GET
  }
}
