// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.IOException;

public class MasterNotRunningException extends IOException {

  public MasterNotRunningException(Throwable cause) {
    super(cause);
  }
}
