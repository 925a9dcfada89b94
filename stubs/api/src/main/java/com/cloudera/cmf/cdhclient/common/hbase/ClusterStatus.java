// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.util.Collection;

public interface ClusterStatus {

  Collection<ServerName> getServers();

  Collection<RegionLoad> getRegionsLoad(ServerName serverName);
}
