// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf;

import java.nio.charset.StandardCharsets;

public final class Utf8Utils {
  private Utf8Utils() {
  }

  public static byte[] getBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
