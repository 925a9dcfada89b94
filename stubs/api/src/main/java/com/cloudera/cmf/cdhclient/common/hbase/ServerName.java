// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

/**
 * A region server as "host,port,startcode"; two names of one server are equal.
 */
public final class ServerName {
  private final String servername;

  public ServerName(String servername) {
    this.servername = servername;
  }

  public String getServername() {
    return servername;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ServerName && servername.equals(((ServerName) other).servername);
  }

  @Override
  public int hashCode() {
    return servername.hashCode();
  }
}
