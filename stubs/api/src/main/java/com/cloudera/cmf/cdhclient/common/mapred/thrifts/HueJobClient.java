// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.mapred.thrifts;

import java.io.IOException;
import java.util.List;

/**
 * A client of the Hue plugin of one job tracker.
 */
public interface HueJobClient {

  String getJobTrackerHostname();

  List<HueJobInProgress> getJobs() throws IOException;
}
