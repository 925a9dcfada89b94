/*
 * Polls a JobTracker for its cluster status and records the names of its active and blacklisted
 * TaskTrackers so they can be counted later. call builds a Hadoop configuration map that holds the
 * JobTracker address. When security is on, call first logs in from the keytab and adds the
 * Kerberos principal and RPC privacy settings. It then obtains a JobClient from the factory of the
 * current CdhContext and copies both tracker lists into this object's collections. printResults
 * only prints the sizes of those collections, so it shows zeros unless call has succeeded first.
 */
package systest.cdhclient.mapred;

import com.cloudera.cmf.cdhclient.CdhContext;
import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.cloudera.cmf.cdhclient.common.mapred.ClusterStatus;
import com.cloudera.cmf.cdhclient.common.mapred.JobClient;
import com.cloudera.cmf.cdhclient.util.SecurityUtil;
import com.google.common.collect.ImmutableMap;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import systest.cdhclient.CdhClientTest;
import systest.cdhclient.CdhClientTestUtil;

/**
 * A test to make sure that the cdh jobtracker client works as expected.
 */
public class MapredClientTest implements CdhClientTest {

  /**
   * Filled by call and left empty if call fails; addAll appends, so a second call adds the
   * trackers again.
   */
  private Collection<String> activeTTs;
  private Collection<String> blacklistedTTs;
  private final String jobtrackerHost;
  private final String jobtrackerPort;
  private final String jobtrackerPrinc;
  private final boolean isSecurityEnabled;
  /**
   * Kerberos settings keyed by the CdhClientTestUtil constants for principal, keytab file and
   * realm; they are read only on the secure path.
   */
  private final Map<String, String> conf;

  public MapredClientTest(String jobtrackerHost, String jobtrackerPort,
      boolean isSecurityEnabled, String jobtrackerPrinc,
      Map<String, String> conf) {
    this.jobtrackerHost = jobtrackerHost;
    this.jobtrackerPort = jobtrackerPort;
    this.isSecurityEnabled = isSecurityEnabled;
    this.jobtrackerPrinc = jobtrackerPrinc;
    this.activeTTs = new ArrayList<String>();
    this.blacklistedTTs = new ArrayList<String>();
    this.conf = conf;
  }

  @Override
  public Integer call() {
    int result = 0;
    try {
      // parseInt throws NumberFormatException for a non-numeric port, and the catch below turns
      // that into a result of -1.
      InetSocketAddress jtAddr = new InetSocketAddress(jobtrackerHost,
          Integer.parseInt(jobtrackerPort));

      // Host "host1" and port "8021" give "host1:8021".
      String mapredJobTracker = jobtrackerHost + ":" + jobtrackerPort;
      ImmutableMap.Builder<String, String> hadoopConf
          = ImmutableMap.builder();
      hadoopConf.put("mapred.job.tracker", mapredJobTracker);

      if (isSecurityEnabled) {
        // login as user to kerberos realm
        CdhClientTestUtil.kerberosLogin(getFactory(),
            conf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY),
            conf.get(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY));
        // _HOST is kept literally; jobtrackerPrinc "mapred" and realm "R" give "mapred/_HOST@R".
        String servicePrincipal = String.format("%s/_HOST@%s", jobtrackerPrinc,
            conf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_REALM));
        System.out.println("Using service principal: " + servicePrincipal);
        hadoopConf.put("mapreduce.jobtracker.kerberos.principal",
            servicePrincipal);
        hadoopConf.put("hadoop.rpc.protection", "privacy");
        SecurityUtil.reloginFromKeytab();
      }

      // build() freezes the map; each key is put once per run, so the builder sees no duplicates.
      JobClient client = getFactory().getJobClient(jtAddr, hadoopConf.build());
      System.out.println("Using " + client.getClass().getClassLoader() +
                         " as classloader for JobClient class.");

      ClusterStatus clusterStatus = client.getClusterStatus();
      this.activeTTs.addAll(clusterStatus.getActiveTrackers());
      this.blacklistedTTs.addAll(clusterStatus.getBlacklistedTrackers());
    } catch (Exception ex) {
      System.err.println("Error polling JobTracker " + ex);
      result = -1;
    }

    return result;
  }

  private CdhHadoopObjectFactory getFactory() {
    return CdhContext.getCurrentContext().getHadoopFactory();
  }

  @Override
  public void printResults() {
    System.out.println("Number of active tts: " + activeTTs.size());
    System.out.println("Number of blacklisted tts: " + blacklistedTTs.size());
  }
}
