/*
 * Drives TestMapredCdhClient, which polls a job tracker's status, and TestHueJobCdhClient, which
 * lists jobs, in child JVMs against the YARN ResourceManagers. The helpers jobTracker,
 * secureJobTracker and hue build the option lists, and the tests vary the port, the service
 * principal and the HA pair. Passing runs exit 0. Runs against a missing server, a wrong principal
 * or an HA pair with no active member exit 255.
 */
package systest.cdhclient.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import systest.cdhclient.Programs;
import systest.cdhclient.mapred.thrift.TestHueJobCdhClient;

/**
 * Against the stubs' YARN: the mini cluster's ResourceManager on localhost:8032, which ran the
 * seed job "sleep", and the HA pair, rm1 (active) on 127.0.0.1:18032 and rm2 (standby) on
 * localhost:28032; under a login, the secured ResourceManager (principal mapred/localhost) on
 * localhost:29032, which ran the seed job as tester.
 */
public class MapredProgramTest {

  /**
   * The host is fixed at localhost, only the port varies, and --jt-princ is given even without a
   * login.
   */
  private static Programs.Run jobTracker(String port) throws Exception {
    return Programs.run(TestMapredCdhClient.class,
        Programs.generic("--jt", "localhost", "--jt-port", port, "--jt-princ", "mapred"));
  }

  private static Programs.Run secureJobTracker(String princ) throws Exception {
    return Programs.run(TestMapredCdhClient.class, Programs.KRB5_CONF, Programs.generic(
        Programs.login("tester", "--jt", "localhost", "--jt-port", "29032", "--jt-princ", princ)));
  }

  /**
   * Copies the given job tracker options and appends --jt-user tester. For example, the four
   * options of hueListsJobs become six, with --jt-user at index 4 and tester at index 5.
   */
  private static Programs.Run hue(String... jobTrackers) throws Exception {
    String[] args = new String[jobTrackers.length + 2];
    System.arraycopy(jobTrackers, 0, args, 0, jobTrackers.length);
    args[jobTrackers.length] = "--jt-user";
    args[jobTrackers.length + 1] = "tester";
    return Programs.run(TestHueJobCdhClient.class, Programs.generic(args));
  }

  @Test
  public void jobTrackerStatusCountsTrackers() throws Exception {
    Programs.Run run = jobTracker("8032");
    assertEquals(run.toString(), 0, run.exitCode);
    // The mini cluster reports one active tracker, while the secured one below reports none.
    assertTrue(run.output.contains("Number of active tts: 1"));
    assertTrue(run.output.contains("Number of blacklisted tts: 0"));
  }

  @Test
  public void jobTrackerStatusFailsWithoutServer() throws Exception {
    // Nothing listens on 8999, so polling fails.
    Programs.Run run = jobTracker("8999");
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Error polling JobTracker"));
  }

  @Test
  public void secureJobTrackerStatusUsesTheServicePrincipal() throws Exception {
    Programs.Run run = secureJobTracker("mapred");
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.output.contains("Successfully logged in"));
    assertTrue(run.output.contains("Using service principal: mapred/_HOST@EXAMPLE.COM"));
    assertTrue(run.output.contains("Number of active tts: 0"));
  }

  @Test
  public void secureJobTrackerStatusFailsWithAnotherServicePrincipal() throws Exception {
    // The secured ResourceManager runs as mapred/localhost, so a yarn service principal does not
    // match and the poll fails.
    Programs.Run run = secureJobTracker("yarn");
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Error polling JobTracker"));
  }

  @Test
  public void secureHueListsJobsAsProxyUser() throws Exception {
    // The login is tester but --jt-user is alice, and the listed seed job still shows user=tester,
    // the user that ran it.
    Programs.Run run = Programs.run(TestHueJobCdhClient.class, Programs.KRB5_CONF,
        Programs.generic(Programs.login("tester", "--jt1", "localhost", "--jt1-port", "29032",
            "--jt-user", "alice")));
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.output.contains("Successfully logged in"));
    assertTrue(run.toString(),
        run.output.matches("(?s).*Job : application_\\S+ name=sleep user=tester .*"));
    assertTrue(run.output.contains("Successfully ran Hue job client test"));
  }

  @Test
  public void hueListsJobs() throws Exception {
    Programs.Run run = hue("--jt1", "localhost", "--jt1-port", "8032");
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.toString(), run.output.matches("(?s).*Job : application_\\S+ name=sleep .*"));
    assertTrue(run.output.contains("Successfully ran Hue job client test"));
  }

  @Test
  public void hueHaPairFindsTheActiveAndRefusesTheStandby() throws Exception {
    // jt1 is rm1, the active one, and jt2 is rm2, the standby. The client must pick jt1 and report
    // the standby's refusal as expected.
    Programs.Run run = hue("--jt1", "127.0.0.1", "--jt1-port", "18032", "--jt2", "localhost",
        "--jt2-port", "28032");
    assertEquals(run.toString(), 0, run.exitCode);
    assertTrue(run.output.contains("Active JT host: 127.0.0.1"));
    assertTrue(run.output.contains("Expected error getting Hue job client to standby JT at : "
        + "localhost"));
  }

  @Test
  public void hueHaPairFailsWithoutAnActive() throws Exception {
    // Both entries use port 28032, the standby's, so no active ResourceManager is found and the
    // test fails.
    Programs.Run run = hue("--jt1", "127.0.0.1", "--jt1-port", "28032", "--jt2", "localhost",
        "--jt2-port", "28032");
    assertEquals(run.toString(), 255, run.exitCode);
    assertTrue(run.output.contains("Failed to run Hue job client test"));
  }
}
