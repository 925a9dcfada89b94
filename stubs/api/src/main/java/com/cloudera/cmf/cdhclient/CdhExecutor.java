// Stand-in for the cdh-client library API (stubs/api), written from the programs that call it.
package com.cloudera.cmf.cdhclient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks on its own threads, each with the version's class loader as context class loader
 * and the version's factories as current context.
 */
public class CdhExecutor {
  private final ExecutorService service;

  CdhExecutor(final ClassLoader loader, final CdhContext context, final String threadName,
      int threads) {
    service = Executors.newFixedThreadPool(threads, task -> {
      Thread thread = new Thread(() -> {
        CdhContext.setCurrentContext(context);
        task.run();
      }, threadName);
      thread.setContextClassLoader(loader);
      return thread;
    });
  }

  public <T> Future<T> runTask(Callable<T> task) {
    return service.submit(task);
  }

  public void dispose() {
    service.shutdownNow();
  }
}
