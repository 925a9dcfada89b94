package systest.cdhclient;

import java.util.concurrent.Callable;

/**
 * Run as an executor task; the Integer returned by call becomes the test's return code.
 */
public interface CdhClientTest extends Callable<Integer> {
  
  /**
   * Prints the results of this test.
   */
  void printResults();

}
