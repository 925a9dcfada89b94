// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient;

import com.cloudera.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.cloudera.cmf.cdhclient.common.hdfs.FileSystem;
import com.cloudera.cmf.cdhclient.common.mapred.JobClient;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.cloudera.cmf.cdhclient.common.security.UserGroupInformation;
import com.cloudera.cmf.cdhclient.common.zookeeper.ZooKeeperClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * The version side's Hadoop, ZooKeeper and security clients. Each map holds Hadoop settings laid
 * over the ones the executor was created with.
 */
public interface CdhHadoopObjectFactory {

  void addDefaultResource(String name);

  /**
   * Logs in from the keytab named by conf[keytabKey] as the principal named by conf[principalKey].
   */
  void login(Map<String, String> conf, String keytabKey, String principalKey) throws IOException;

  UserGroupInformation getCurrentUser() throws IOException;

  UserGroupInformation createProxyUser(String user, UserGroupInformation realUser)
      throws IOException;

  UserGroupInformation createRemoteUser(String user);

  ZooKeeperClient getZooKeeperServerClient(String address, long connectionTimeoutMillis,
      long sessionTimeoutMillis) throws IOException, InterruptedException;

  FileSystem getFileSystem(Map<String, String> conf) throws IOException;

  DistributedFileSystem getDistributedFileSystem(Map<String, String> conf) throws IOException;

  JobClient getJobClient(InetSocketAddress jobTracker, Map<String, String> conf)
      throws IOException;

  HueJobClient getHueJobClient(HueJobClientConnectionInfo info) throws IOException;

  HueJobClient getHueJobClientSecure(HueJobClientConnectionInfo info) throws IOException;

  /**
   * The client of the first active job tracker among infos.
   */
  HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo> infos) throws IOException;

  HueJobClient getHueHAJobClientSecure(Collection<HueJobClientConnectionInfo> infos)
      throws IOException;
}
