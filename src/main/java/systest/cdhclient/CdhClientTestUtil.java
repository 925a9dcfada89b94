/*
 * Static helpers used around a test run: a check that Hadoop classes are not already loadable,
 * Kerberos login through an object factory, running a CdhClientTest on an executor and returning
 * its exit code, loading XML property files into maps, and starting a python timeout server and
 * draining its output. runCdhClientTest takes the executor factory and version from a
 * CdhClientTestConfig. loadConfigs merges the maps produced by loadConfig.
 */
package systest.cdhclient;

import com.cloudera.cmf.cdhclient.CdhExecutor;
import com.cloudera.cmf.cdhclient.CdhHadoopObjectFactory;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class CdhClientTestUtil {

  public static final String CONF_CDHTEST_KRB_PRINCIPAL_KEY = "cdhtest.kerberos.principal";
  public static final String CONF_CDHTEST_KEYTAB_FILE_KEY = "cdhtest.kerberos.keytab";
  public static final String HOME_DIR_FORMAT = "/user/%s/%s";
  public static final String CONF_CDHTEST_KRB_REALM = "cdhtest.kerberos.realm";

  /**
   * The resource is checked before the factory is touched, so a missing file fails with an
   * IOException without changing the factory. The login receives the credentials map and then the
   * keys that name its keytab and principal entries.
   */
  public static void kerberosLogin(CdhHadoopObjectFactory factory, String principal,
      String keytab) throws IOException {
    String credentialMessage = "principal: " + principal + " with keytab: " + keytab;

    // Check if the security-default.conf resource is in the classpath.
    URL resource = CdhClientTestUtil.class.getClassLoader().getResource("security-default.conf");
    if (null == resource) {
      System.err.println("Could not find resource security-default.conf");
      // The exception carries no message; the reason appears only in the stderr line above.
      throw new IOException();
    }

    factory.addDefaultResource("security-default.conf");
    factory.login(ImmutableMap.of(
      CONF_CDHTEST_KRB_PRINCIPAL_KEY, principal,
      CONF_CDHTEST_KEYTAB_FILE_KEY, keytab),
      CONF_CDHTEST_KEYTAB_FILE_KEY, CONF_CDHTEST_KRB_PRINCIPAL_KEY);
    System.out.println("Successfully logged in: " + credentialMessage);
  }

  /**
   * For example, "tester" and "data" give "/user/tester/data".
   */
  public static String buildPathToUserHome(String principal, String relativePath) {
    return String.format(HOME_DIR_FORMAT, principal, relativePath);
  }

  /**
   * Finding JobClient by name means Hadoop is already on the classpath and fails the check;
   * ClassNotFoundException is the passing outcome.
   */
  public static void verifyNoHadoopJar() throws RuntimeException {
    try {
      System.out.println("Making sure that hadoop-core is not already in the classpath...");
      Class.forName(
        "org.apache.hadoop.mapred.JobClient"
      );
      System.err.println("hadoop-core is already in the classpath.");
      throw new RuntimeException("Found hadoop jars");
    } catch (ClassNotFoundException e) {
      // Expected: hadoop-core is not on the classpath.
    }
  }

  /**
   * Returns the task's own result, or -1 if running the task, getting its result or printResults
   * throws. A null result also gives -1, because unboxing it throws inside the try block.
   */
  public static int runCdhClientTest(CdhClientTestConfig conf, CdhClientTest testTask,
      boolean useSecurity) {
    int ret = 0;

    CdhExecutor executor = conf.getExecutorFactory().createExecutor(
      conf.getVersionToTest(),
      conf.getExecutorFactory().createConfig(useSecurity),
      null,
      (String) null,
      1
    );

    try {
      // get() blocks until the task finishes on the executor.
      ret = executor.runTask(testTask).get();
      testTask.printResults();
    } catch (Exception e) {
      System.out.println("Failed to run test: " + e.toString());
      e.printStackTrace();
      ret = -1;
    } finally {
      // Disposal runs on success and failure alike, so each call releases the single-use executor
      // it created.
      executor.dispose();
    }
    return ret;
  }

  /**
   * An unreadable file does not throw; it yields an empty configuration. Each property element
   * with a non-empty name and value becomes one entry in a key-sorted map.
   */
  public static MapConfiguration loadConfig(String confFile) {
    MapConfiguration ret = new MapConfiguration(new TreeMap<>());
    XMLConfiguration xmlConfig = null;
    try {
       xmlConfig = new XMLConfiguration(confFile);
    } catch (ConfigurationException ex) {
      System.err.println("Could not find configuration file " + confFile);
      xmlConfig = new XMLConfiguration();
    }

    List allProps = xmlConfig.configurationsAt("property");

    if (null != allProps) {
      for (Object prop : allProps) {
        if (!(prop instanceof HierarchicalConfiguration)) {
          System.err.println("Unexpected configuration node: " + prop + " in " + confFile);
        }
        HierarchicalConfiguration property = (HierarchicalConfiguration)prop;
        // Entries with a missing or empty name or value are reported and skipped, not added.
        if ((null == property.getString("name")) || (property.getString("name").isEmpty()) ||
            (null == property.getString("value")) || (property.getString("value").isEmpty())) {
          System.err.println("Invalid empty configuration value in: " + confFile + " name: " +
            property.getString("name") + " value: " + property.getString("value"));
        } else {
          ret.addProperty(property.getString("name"), property.getString("value"));
        }
      }
    } else {
      System.err.println("No configuration values found in: " + confFile);
    }
    return ret;
  }

  /**
   * Copies a classpath resource into dirName under the same file name, replacing any existing
   * file, and returns the copy's canonical path.
   */
  public static String writeResource(String resourceName, String dirName) throws IOException {
    InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(
      resourceName);
    if (null == in) {
      throw new IOException("Could not find resource " + resourceName);
    }
    OutputStream out = null;
    try {
      File file = new File(dirName, resourceName);
      file.setWritable(true);

      out = new FileOutputStream(file);
      byte[] buf = new byte[1024];
      int len;
      // read returns -1 at end of stream, which ends the loop; data is copied in chunks of up to
      // 1024 bytes.
      while((len=in.read(buf))>0){
        out.write(buf,0,len);
      }
      return file.getCanonicalPath();
    } finally {
      if (null != out) out.close();
      in.close();
    }
  }

  /**
   * Returns as soon as the process starts; the caller must drain its output and wait, for example
   * with waitForProcess.
   */
  public static Process runTimeoutServer(String dirName, int port, int sleepSec)
      throws IOException{
    String timeoutPath = writeResource("timeout_server.py", dirName);
    // For example, port 8080 and sleepSec 30 give "python <path> -p 8080 -s 30", with python
    // resolved from PATH. The path is one argument, even where it holds a space.
    String[] command = {"python", timeoutPath, "-p", Integer.toString(port), "-s",
        Integer.toString(sleepSec)};
    return Runtime.getRuntime().exec(command);
  }

  public static int waitForProcess(Process proc)
      throws IOException, InterruptedException {
    final InputStream stderr = proc.getErrorStream();
    InputStream stdout = proc.getInputStream();

    // Each stream is echoed to stdout until it closes, stderr on its own thread so that neither
    // pipe can fill and stall the process, and only then is the exit code awaited.
    Thread stderrReader = new Thread() {
      @Override
      public void run() {
        try {
          consumeInputStream(stderr);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    };
    stderrReader.start();
    consumeInputStream(stdout);
    stderrReader.join();

    return proc.waitFor();
  }

  /**
   * Blocks until the stream closes, echoing each UTF-8 line.
   */
  public static void consumeInputStream(InputStream in) throws IOException {
    InputStreamReader isr = new InputStreamReader(in, "UTF-8");
    BufferedReader br = new BufferedReader(isr);

    String line = null;
    while ((line = br.readLine()) != null) {
      System.out.println(line);
    }
    isr.close();
  }

  /**
   * Files are merged in argument order, so a key in a later file overwrites the same key from an
   * earlier one. A file that cannot be read contributes nothing.
   */
  public static Map<String, String> loadConfigs(String... configs) throws IOException {
    Map<String, String> hadoopConf = Maps.newHashMap();
    for (String config : configs) {
      for (Map.Entry<String, Object> e : loadConfig(config).getMap().entrySet()) {
        hadoopConf.put(e.getKey(), e.getValue().toString());
      }
    }
    return hadoopConf;
  }

}
