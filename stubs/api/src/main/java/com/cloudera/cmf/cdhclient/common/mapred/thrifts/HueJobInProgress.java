// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.mapred.thrifts;

/**
 * A job as the Hue plugin reports it.
 */
public class HueJobInProgress {
  private final String jobId;
  private final String name;
  private final String user;
  private final String state;

  public HueJobInProgress(String jobId, String name, String user, String state) {
    this.jobId = jobId;
    this.name = name;
    this.user = user;
    this.state = state;
  }

  @Override
  public String toString() {
    return jobId + " name=" + name + " user=" + user + " state=" + state;
  }
}
