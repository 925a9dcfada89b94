// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

public interface HTableDescriptor {

  byte[] getName();

  String getNameAsString();
}
