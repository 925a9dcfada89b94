// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.mapred.thrifts;

/**
 * Where a job tracker's Hue plugin listens, and the user it is asked as.
 */
public class HueJobClientConnectionInfo {
  private final String jobTrackerHostname;
  private final int port;
  private final int timeoutMillis;
  private final String user;

  public HueJobClientConnectionInfo(String jobTrackerHostname, int port, int timeoutMillis,
      String user) {
    this.jobTrackerHostname = jobTrackerHostname;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
    this.user = user;
  }

  public String getJobTrackerHostname() {
    return jobTrackerHostname;
  }

  public int getPort() {
    return port;
  }

  public int getTimeoutMillis() {
    return timeoutMillis;
  }

  public String getUser() {
    return user;
  }
}
