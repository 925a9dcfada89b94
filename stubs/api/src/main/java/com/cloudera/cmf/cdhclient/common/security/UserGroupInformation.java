// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient.common.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

public interface UserGroupInformation {

  /**
   * Runs action as this user. A checked exception other than these two reaches the caller
   * wrapped in an unchecked one.
   */
  <T> T doAs(PrivilegedExceptionAction<T> action) throws IOException, InterruptedException;
}
