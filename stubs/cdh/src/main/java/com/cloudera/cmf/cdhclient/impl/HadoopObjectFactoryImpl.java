// Stand-in for the cdh-client library version side (stubs/cdh): loaded only through
// CDHUrlClassLoader, it hands every call on to the served Hadoop, HBase and ZooKeeper clients.
package com.cloudera.cmf.cdhclient.impl;

import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.cloudera.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.cloudera.cmf.cdhclient.common.hdfs.FileSystem;
import com.cloudera.cmf.cdhclient.common.mapred.ClusterStatus;
import com.cloudera.cmf.cdhclient.common.mapred.JobClient;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.cloudera.cmf.cdhclient.common.zookeeper.ZooKeeperClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.util.KerberosName;

public class HadoopObjectFactoryImpl implements CdhHadoopObjectFactory {
  private final Map<String, String> config;

  public HadoopObjectFactoryImpl(Map<String, String> config) {
    this.config = config;
    UserGroupInformation.setConfiguration(conf(Map.of()));
  }

  /**
   * Hadoop's defaults, then the executor's settings, then these.
   */
  private Configuration conf(Map<String, String> settings) {
    Configuration conf = new Configuration();
    config.forEach(conf::set);
    settings.forEach(conf::set);
    return conf;
  }

  @Override
  public void addDefaultResource(String name) {
    Configuration.addDefaultResource(name);
  }

  @Override
  public void login(Map<String, String> settings, String keytabKey, String principalKey)
      throws IOException {
    Configuration conf = conf(settings);
    UserGroupInformation.setConfiguration(conf);
    SecurityUtil.login(conf, keytabKey, principalKey);
  }

  @Override
  public Ugi getCurrentUser() throws IOException {
    return new Ugi(UserGroupInformation.getCurrentUser());
  }

  @Override
  public Ugi createProxyUser(String user,
      com.cloudera.cmf.cdhclient.common.security.UserGroupInformation realUser) {
    return new Ugi(UserGroupInformation.createProxyUser(user, ((Ugi) realUser).ugi));
  }

  @Override
  public Ugi createRemoteUser(String user) {
    return new Ugi(UserGroupInformation.createRemoteUser(user));
  }

  @Override
  public ZooKeeperClient getZooKeeperServerClient(String address, long connectionTimeoutMillis,
      long sessionTimeoutMillis) throws IOException, InterruptedException {
    return new ZooKeeperClientImpl(address, connectionTimeoutMillis, sessionTimeoutMillis);
  }

  /**
   * A new instance, not Hadoop's shared cached one, so closing it leaves the others open. Where
   * the settings name ipc.client.connect.max.retries, a failed namenode call is retried about that
   * often, 200 ms apart, as the older clients retried a refused connection (Hadoop 3 tries once).
   */
  private HdfsClient hdfsClient(Map<String, String> settings) throws IOException {
    Configuration conf = conf(settings);
    String retries = settings.get("ipc.client.connect.max.retries");
    if (null != retries) {
      conf.setBoolean("dfs.client.retry.policy.enabled", true);
      conf.set("dfs.client.retry.policy.spec", "200," + retries);
    }
    return new HdfsClient(org.apache.hadoop.fs.FileSystem.newInstance(conf));
  }

  @Override
  public FileSystem getFileSystem(Map<String, String> settings) throws IOException {
    return hdfsClient(settings);
  }

  @Override
  public DistributedFileSystem getDistributedFileSystem(Map<String, String> settings)
      throws IOException {
    return hdfsClient(settings);
  }

  /**
   * The job tracker is the YARN ResourceManager at jobTracker (its client address).
   */
  @Override
  public JobClient getJobClient(InetSocketAddress jobTracker, Map<String, String> settings)
      throws IOException {
    Configuration conf = conf(settings);
    conf.set("mapreduce.framework.name", "yarn");
    conf.set("yarn.resourcemanager.address",
        jobTracker.getHostString() + ":" + jobTracker.getPort());
    // Only the IPC layer's retries (ipc.client.connect.max.retries), as a job tracker's client
    // had: YARN's own would go on for 15 minutes.
    conf.set("yarn.resourcemanager.connect.max-wait.ms", "0");
    // YARN's client reads the server's principal under its own name.
    String principal = settings.get("mapreduce.jobtracker.kerberos.principal");
    if (null != principal) {
      conf.set("yarn.resourcemanager.principal", principal);
    }
    org.apache.hadoop.mapred.JobClient client =
        new org.apache.hadoop.mapred.JobClient(jobTracker, conf);
    return () -> {
      org.apache.hadoop.mapred.ClusterStatus status = client.getClusterStatus(true);
      return new ClusterStatus() {
        @Override
        public Collection<String> getActiveTrackers() {
          return status.getActiveTrackerNames();
        }

        @Override
        public Collection<String> getBlacklistedTrackers() {
          return status.getBlacklistedTrackerNames();
        }
      };
    };
  }

  @Override
  public HueJobClient getHueJobClient(HueJobClientConnectionInfo info) throws IOException {
    return new HueJobClientImpl(info, conf(Map.of()),
        UserGroupInformation.createRemoteUser(info.getUser()));
  }

  /**
   * The Hue plugin lives in the job tracker, whose service name is mapred, in the realm of the
   * logged-in user.
   */
  @Override
  public HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo info) throws IOException {
    UserGroupInformation current = UserGroupInformation.getCurrentUser();
    String realm = new KerberosName(current.getUserName()).getRealm();
    return new HueJobClientImpl(info,
        conf(Map.of("yarn.resourcemanager.principal", "mapred/_HOST@" + realm)),
        UserGroupInformation.createProxyUser(info.getUser(), current));
  }

  @Override
  public HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> infos)
      throws IOException {
    return getActive(infos, false);
  }

  @Override
  public HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> infos)
      throws IOException {
    return getActive(infos, true);
  }

  private HueJobClient getActive(Collection<HueJobClientConnectionInfo> infos, boolean secure)
      throws IOException {
    IOException last = null;
    for (HueJobClientConnectionInfo info : infos) {
      try {
        return secure ? getHueJobClientSecure(info) : getHueJobClient(info);
      } catch (IOException e) {
        last = e;
      }
    }
    throw new IOException("No active job tracker among " + infos.size(), last);
  }
}
