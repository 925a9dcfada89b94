// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;

/**
 * Stands in for the Hue plugin of an MR1 job tracker, which cannot be had: it asks the YARN
 * ResourceManager at the info's host and port, as user, for its MapReduce jobs. Construction
 * fails with an IOException when that ResourceManager is not active.
 */
class HueJobClientImpl implements HueJobClient {
  private final String host;
  private final UserGroupInformation user;
  private final YarnClient yarn = YarnClient.createYarnClient();

  HueJobClientImpl(HueJobClientConnectionInfo info, Configuration conf, UserGroupInformation user)
      throws IOException {
    this.host = info.getJobTrackerHostname();
    this.user = user;
    conf.set("yarn.resourcemanager.address", host + ":" + info.getPort());
    conf.setInt("ipc.client.connect.timeout", info.getTimeoutMillis());
    // A standby ResourceManager refuses connections; give up on it at once.
    conf.set("ipc.client.connect.max.retries", "0");
    conf.set("ipc.client.connect.max.retries.on.timeouts", "0");
    conf.set("yarn.resourcemanager.connect.max-wait.ms", "1000");
    conf.set("yarn.resourcemanager.connect.retry-interval.ms", "500");
    as(() -> {
      yarn.init(conf);
      yarn.start();
      return yarn.getYarnClusterMetrics();
    });
  }

  private <T> T as(PrivilegedExceptionAction<T> action) throws IOException {
    try {
      return user.doAs(action);
    } catch (InterruptedException e) {
      throw new IOException(e);
    } catch (java.lang.reflect.UndeclaredThrowableException e) {
      throw new IOException(e.getCause());
    }
  }

  @Override
  public String getJobTrackerHostname() {
    return host;
  }

  @Override
  public List<HueJobInProgress> getJobs() throws IOException {
    List<HueJobInProgress> jobs = new ArrayList<HueJobInProgress>();
    for (ApplicationReport app : as(() -> yarn.getApplications(Set.of("MAPREDUCE")))) {
      jobs.add(new HueJobInProgress(app.getApplicationId().toString(), app.getName(),
          app.getUser(), app.getYarnApplicationState().toString()));
    }
    return jobs;
  }
}
