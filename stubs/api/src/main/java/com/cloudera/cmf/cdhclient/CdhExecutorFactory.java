// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient;

import com.cloudera.cmf.cdhclient.util.CDHUrlClassLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds executors for one CDH version: a CDHUrlClassLoader over that version's folder and, inside
 * it, the version side's factories.
 */
public class CdhExecutorFactory {
  private static final String HADOOP_FACTORY =
      "com.cloudera.cmf.cdhclient.impl.HadoopObjectFactoryImpl";
  private static final String HBASE_FACTORY =
      "com.cloudera.cmf.cdhclient.impl.HbaseObjectFactoryImpl";

  private final Map<CdhVersion, String> versionDirs;
  private final ClassLoader parent;
  private final String threadName;

  /**
   * A null parent is this library's class loader; a null thread name is "cdh-executor".
   */
  public CdhExecutorFactory(Map<CdhVersion, String> versionDirs, ClassLoader parent,
      String threadName) {
    this.versionDirs = versionDirs;
    this.parent = null != parent ? parent : CdhExecutorFactory.class.getClassLoader();
    this.threadName = null != threadName ? threadName : "cdh-executor";
  }

  /**
   * The Hadoop settings the version side starts from: Kerberos on, or else Hadoop's default
   * (simple), which a default resource such as security-default.conf may still turn to Kerberos.
   */
  public Map<String, String> createConfig(boolean useSecurity) {
    Map<String, String> config = new HashMap<String, String>();
    if (useSecurity) {
      config.put("hadoop.security.authentication", "kerberos");
    }
    return config;
  }

  /**
   * A non-null parent or thread name replaces the factory's own for this executor.
   */
  public CdhExecutor createExecutor(CdhVersion version, Map<String, String> config,
      ClassLoader parent, String threadName, int threads) {
    ClassLoader current = Thread.currentThread().getContextClassLoader();
    try {
      ClassLoader loader = new CDHUrlClassLoader(versionDirs.get(version),
          null != parent ? parent : this.parent);
      // The factories read their settings through the context class loader.
      Thread.currentThread().setContextClassLoader(loader);
      CdhContext context = new CdhContext(
          (CdhHadoopObjectFactory) create(loader, HADOOP_FACTORY, config),
          (CdhHbaseObjectFactory) create(loader, HBASE_FACTORY, config));
      return new CdhExecutor(loader, context,
          null != threadName ? threadName : this.threadName, threads);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load the " + version + " client", e);
    } finally {
      Thread.currentThread().setContextClassLoader(current);
    }
  }

  private static Object create(ClassLoader loader, String className, Map<String, String> config)
      throws ReflectiveOperationException {
    return loader.loadClass(className).getConstructor(Map.class).newInstance(config);
  }
}
