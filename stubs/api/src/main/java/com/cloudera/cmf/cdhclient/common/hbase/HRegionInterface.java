// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.hbase;

import java.io.IOException;
import java.util.List;

/**
 * One region server.
 */
public interface HRegionInterface {

  List<HRegionInfo> getOnlineRegions() throws IOException;
}
