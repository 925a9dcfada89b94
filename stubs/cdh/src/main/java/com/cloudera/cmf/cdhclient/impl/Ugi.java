// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

class Ugi implements com.cloudera.cmf.cdhclient.common.security.UserGroupInformation {
  final UserGroupInformation ugi;

  Ugi(UserGroupInformation ugi) {
    this.ugi = ugi;
  }

  @Override
  public <T> T doAs(PrivilegedExceptionAction<T> action)
      throws IOException, InterruptedException {
    return ugi.doAs(action);
  }
}
