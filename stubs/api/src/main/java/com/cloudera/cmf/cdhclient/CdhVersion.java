// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient;

public enum CdhVersion {
  CDH5, CDH6, CDH7
}
