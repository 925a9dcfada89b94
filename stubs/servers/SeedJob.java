// Seed data for the stand-in YARN (run by ../servers.sh with the hadoop profile's classpath, as a
// source-file program): one application of type MAPREDUCE, named "sleep", whose container only
// sleeps, for the job listings. A real MapReduce job's application master would listen on every
// address. Given a principal and keytab, it first logs in from the keytab.
import java.util.List;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

public class SeedJob {
  public static void main(String[] args) throws Exception {
    YarnConfiguration conf = new YarnConfiguration();
    conf.set(YarnConfiguration.RM_ADDRESS, args[0]);
    if (args.length > 2) {
      UserGroupInformation.setConfiguration(conf);
      UserGroupInformation.loginUserFromKeytab(args[1], args[2]);
    }
    YarnClient yarn = YarnClient.createYarnClient();
    yarn.init(conf);
    yarn.start();
    ApplicationSubmissionContext app =
        yarn.createApplication().getApplicationSubmissionContext();
    app.setApplicationName("sleep");
    app.setApplicationType("MAPREDUCE");
    app.setResource(Resource.newInstance(256, 1));
    app.setAMContainerSpec(
        ContainerLaunchContext.newInstance(null, null, List.of("sleep 5"), null, null, null));
    System.out.println("Submitted " + yarn.submitApplication(app));
    yarn.stop();
  }
}
