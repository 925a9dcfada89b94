// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient;

/**
 * The version side's factories, for the tasks that run on an executor's threads.
 */
public class CdhContext {
  private static final ThreadLocal<CdhContext> CURRENT = new ThreadLocal<CdhContext>();

  private final CdhHadoopObjectFactory hadoopFactory;
  private final CdhHbaseObjectFactory hbaseFactory;

  CdhContext(CdhHadoopObjectFactory hadoopFactory, CdhHbaseObjectFactory hbaseFactory) {
    this.hadoopFactory = hadoopFactory;
    this.hbaseFactory = hbaseFactory;
  }

  public static CdhContext getCurrentContext() {
    return CURRENT.get();
  }

  static void setCurrentContext(CdhContext context) {
    CURRENT.set(context);
  }

  public CdhHadoopObjectFactory getHadoopFactory() {
    return hadoopFactory;
  }

  public CdhHbaseObjectFactory getHbaseFactory() {
    return hbaseFactory;
  }
}
