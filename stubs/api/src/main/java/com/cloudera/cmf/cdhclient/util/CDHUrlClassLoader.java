// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads every jar of one version folder (cdh5, cdh6 or cdh7 under mgmt-home).
 */
public class CDHUrlClassLoader extends URLClassLoader {

  public CDHUrlClassLoader(String jarsDir, ClassLoader parent) throws IOException {
    super(jarUrls(jarsDir), parent);
  }

  private static URL[] jarUrls(String jarsDir) throws IOException {
    File[] jars = new File(jarsDir).listFiles((dir, name) -> name.endsWith(".jar"));
    if (null == jars || 0 == jars.length) {
      throw new IOException("No jars in " + jarsDir);
    }
    URL[] urls = new URL[jars.length];
    for (int i = 0; i < jars.length; i++) {
      urls[i] = jars[i].toURI().toURL();
    }
    return urls;
  }

  public static String getCdh5Directory() {
    return "cdh5";
  }

  public static String getCdh6Directory() {
    return "cdh6";
  }

  public static String getCdh7Directory() {
    return "cdh7";
  }
}
