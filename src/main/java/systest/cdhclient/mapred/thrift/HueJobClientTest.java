/*
 * Checks that a Hue plugin job client can reach a JobTracker and list its jobs, either directly
 * against one JobTracker or through a high-availability client spanning two. call logs in from the
 * keytab when security is on and builds one connection info per host, keyed by hostname. It takes
 * the HA path only when both the second host and its port are set. On that path it asks the client
 * which host is active and expects a direct client to the other host to fail with IOException;
 * obtaining one instead marks the test failed. Every factory call goes through getFactory, and the
 * secure variants run inside the current user's doAs.
 */
package systest.cdhclient.mapred.thrift;

import com.cloudera.cmf.cdhclient.CdhContext;
import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.cloudera.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;
import com.cloudera.cmf.cdhclient.util.SecurityUtil;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import systest.cdhclient.CdhClientTest;
import systest.cdhclient.CdhClientTestUtil;

public class HueJobClientTest implements CdhClientTest {
  private final String jobtracker1Host;
  private final String jobtracker1HuePluginPort;
  private final String jobtracker2Host;
  private final String jobtracker2HuePluginPort;
  private final String jobtrackerUserToImpersonate;
  private final boolean isSecurityEnabled;
  /**
   * Passed unchanged to every connection info: 50000 ms, or 50 seconds.
   */
  private final int timeoutMillis = 50000;
  /**
   * Starts at 0 and is only ever set to -1, so a failure is never cleared, even by a later call.
   */
  private int result;
  private final Map<String, String> conf;

  public HueJobClientTest(String jobtracker1Host,
      String jobtracker1HuePluginPort, String jobtracker2Host,
      String jobtracker2HuePluginPort, String jobtrackerUserToImpersonate,
      boolean isSecurityEnabled, Map<String, String> conf) {
    this.jobtracker1Host = jobtracker1Host;
    this.jobtracker1HuePluginPort = jobtracker1HuePluginPort;
    this.jobtracker2Host = jobtracker2Host;
    this.jobtracker2HuePluginPort = jobtracker2HuePluginPort;
    this.jobtrackerUserToImpersonate = jobtrackerUserToImpersonate;
    this.isSecurityEnabled = isSecurityEnabled;
    this.conf = conf;
  }

  @Override
  public void printResults() {
    if (0 != result) {
      System.out.println("Failed to run Hue job client test");
    } else {
      System.out.println("Successfully ran Hue job client test");
    }
  }

  @Override
  public Integer call() {
    // The same user goes into every connection info.
    String user = jobtrackerUserToImpersonate;
    try {
      if (isSecurityEnabled) {
        CdhClientTestUtil.kerberosLogin(getFactory(),
            conf.get(CdhClientTestUtil.CONF_CDHTEST_KRB_PRINCIPAL_KEY),
            conf.get(CdhClientTestUtil.CONF_CDHTEST_KEYTAB_FILE_KEY));
        SecurityUtil.reloginFromKeytab();
      }
      Map<String, HueJobClientConnectionInfo> hueJobClientConnectionInfos =
          createHueJobClientConnectionInfos(user);
      HueJobClient client;
      if (jobtracker2Host != null && jobtracker2HuePluginPort != null) {
        // Test HA client
        client =
            getHueHAJobClient(user, hueJobClientConnectionInfos.values());
        // get the active JT
        String activeHost = client.getJobTrackerHostname();
        System.out.println("Active JT host: " + activeHost);
        // Ensure the client is not returned for the standby JT.
        HueJobClientConnectionInfo alternateHueJobClientInfo =
            activeHost.equals(jobtracker2Host) ?
              hueJobClientConnectionInfos.get(jobtracker1Host) :
                hueJobClientConnectionInfos.get(jobtracker2Host);
        try {
          // Success here means the standby accepted a client, which counts as failure; execution
          // still continues to list jobs, and result stays -1.
          getHueJobClient(user, alternateHueJobClientInfo);
          // fail if client returned
          result = -1;
        } catch (IOException ioe) {
          System.out.println(
              "Expected error getting Hue job client to standby JT at : " +
              alternateHueJobClientInfo.getJobTrackerHostname());
        }
      } else {
        // Test non HA client
        client =
            getHueJobClient(user,
                hueJobClientConnectionInfos.get(jobtracker1Host));
      }
      System.out.println("Using " + client.getClass().getClassLoader()
          + " as classloader for JobClient class.");

      // Each job is printed with toString; an empty list still leaves result at 0.
      List<HueJobInProgress> jobs = client.getJobs();

      for (HueJobInProgress job : jobs) {
        System.out.println("Job : " + job.toString());
      }
    } catch (Exception ex) {
      System.err.println("Error polling JobTracker " + ex);
      result = -1;
    }
    return result;
  }

  protected HueJobClient getHueJobClient(HueJobClientConnectionInfo
      hueJobClientConnectionInfo) throws IOException {
    return getFactory().getHueJobClient(hueJobClientConnectionInfo);
  }

  protected HueJobClient getHueJobClientSecure(final HueJobClientConnectionInfo
      hueJobClientConnectionInfo) throws IOException, InterruptedException {
    // Runs the secure factory call as a privileged action of the factory's current user, which is
    // the user logged in by call when security is on.
    return getFactory().getCurrentUser().doAs(
        new PrivilegedExceptionAction<HueJobClient>() {
          @Override
          public HueJobClient run() throws IOException {
            return getFactory().getHueJobClientSecure(
                hueJobClientConnectionInfo);
          }
        }
    );
  }

  protected HueJobClient getHueHAJobClient(Collection<HueJobClientConnectionInfo>
      hueJobClientConnectionInfos) throws IOException {
    return getFactory().getHueHAJobClient(hueJobClientConnectionInfos);
  }

  protected HueJobClient getHueHAJobClientSecure(final Collection<HueJobClientConnectionInfo>
      hueJobClientConnectionInfos) throws IOException, InterruptedException  {
    return getFactory().getCurrentUser().doAs(
        new PrivilegedExceptionAction<HueJobClient>() {
          @Override
          public HueJobClient run() throws IOException {
            return getFactory().getHueHAJobClientSecure(
                hueJobClientConnectionInfos);
          }
        }
    );
  }

  private CdhHadoopObjectFactory getFactory() {
    return CdhContext.getCurrentContext().getHadoopFactory();
  }

  /**
   * The map is keyed by hostname. If both hosts have the same name, the second entry replaces the
   * first and only one connection info remains.
   */
  private Map<String, HueJobClientConnectionInfo>
      createHueJobClientConnectionInfos(String user) {

    Map<String, HueJobClientConnectionInfo> hueJobClientConnectionInfos =
        Maps.newHashMap();
    // Always have JT 1
    HueJobClientConnectionInfo hueJobClient1Info =
        new HueJobClientConnectionInfo(jobtracker1Host, Integer
            .parseInt(jobtracker1HuePluginPort), timeoutMillis, user);
    // jobtracker1 is keyed by the hostname its connection info reports, while jobtracker2 is keyed
    // by the configured string directly.
    hueJobClientConnectionInfos.put(hueJobClient1Info
        .getJobTrackerHostname(), hueJobClient1Info);
    // For JT HA
    if (jobtracker2Host != null && jobtracker2HuePluginPort != null) {
      HueJobClientConnectionInfo hueJobClient2Info =
          new HueJobClientConnectionInfo(jobtracker2Host, Integer
              .parseInt(jobtracker2HuePluginPort), timeoutMillis, user);
      hueJobClientConnectionInfos.put(jobtracker2Host, hueJobClient2Info);
    }
    return hueJobClientConnectionInfos;
  }

  /**
   * Chooses the secure or plain overload by isSecurityEnabled; the overloads differ only in
   * parameter count.
   */
  private HueJobClient getHueJobClient(String user,
      HueJobClientConnectionInfo hueJobClientConnectionInfo) throws
      IOException, InterruptedException {
    if (isSecurityEnabled) {
      return getHueJobClientSecure(hueJobClientConnectionInfo);
    } else {
      return getHueJobClient(hueJobClientConnectionInfo);
    }
  }

  /**
   * Same choice as the single-host selector, applied to the HA client built from the whole
   * collection.
   */
  private HueJobClient getHueHAJobClient(String user,
      Collection<HueJobClientConnectionInfo> hueJobClientConnectionInfos)
       throws IOException, InterruptedException {
    if (isSecurityEnabled) {
      return getHueHAJobClientSecure(hueJobClientConnectionInfos);
    } else {
      return getHueHAJobClient(hueJobClientConnectionInfos);
    }
  }
}
