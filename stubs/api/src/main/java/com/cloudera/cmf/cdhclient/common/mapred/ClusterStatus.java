// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.mapred;

import java.util.Collection;

public interface ClusterStatus {

  Collection<String> getActiveTrackers();

  Collection<String> getBlacklistedTrackers();
}
