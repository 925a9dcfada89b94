// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.mapred;

import java.io.IOException;

public interface JobClient {

  ClusterStatus getClusterStatus() throws IOException;
}
