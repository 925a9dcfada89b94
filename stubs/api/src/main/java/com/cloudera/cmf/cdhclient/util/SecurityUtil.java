// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public final class SecurityUtil {
  private SecurityUtil() {
  }

  /**
   * Relogs the login user in from its keytab, through Hadoop's UserGroupInformation of the
   * version side (the context class loader of an executor thread).
   */
  public static void reloginFromKeytab() throws IOException {
    try {
      Class<?> ugi = Class.forName("org.apache.hadoop.security.UserGroupInformation", true,
          Thread.currentThread().getContextClassLoader());
      ugi.getMethod("reloginFromKeytab").invoke(ugi.getMethod("getLoginUser").invoke(null));
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof IOException ? (IOException) e.getCause()
          : new IOException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
  }
}
