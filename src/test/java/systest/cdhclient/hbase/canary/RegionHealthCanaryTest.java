/*
 * Unit-tests RegionHealthCanary on Mockito mocks instead of a live cluster. A mocked HConnection
 * hands out a mocked HBaseAdmin, and table() builds mocked HTables with a chosen number of regions
 * whose scans succeed. run() builds the canary over those tables with a region budget and returns
 * its CanaryResult. The tests pin down how the canary treats disabled tables, the unknown-name
 * marker, a budget smaller than the region count, and a scan that throws.
 */
package systest.cdhclient.hbase.canary;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cloudera.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HRegionInfo;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;
import com.cloudera.cmf.cdhclient.common.hbase.ResultScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RegionHealthCanaryTest {
  private final HConnection connection = mock(HConnection.class);
  private final HBaseAdmin admin = mock(HBaseAdmin.class);

  @Before
  public void setUp() throws IOException {
    // isTableDisabled is left unstubbed, so Mockito's default false makes every table enabled
    // unless a test says otherwise.
    when(connection.getAdmin()).thenReturn(admin);
  }

  /**
   * Names region i of table t as "t,i", and stubs both the String and byte[] table names.
   */
  private static HTable table(String name, int regions) throws IOException {
    HTable table = mock(HTable.class);
    when(table.safeGetTableName()).thenReturn(name);
    when(table.getTableName()).thenReturn(name.getBytes(UTF_8));
    List<HRegionInfo> infos = new ArrayList<HRegionInfo>();
    for (int i = 0; i < regions; i++) {
      HRegionInfo region = mock(HRegionInfo.class);
      when(region.getRegionNameStr()).thenReturn(name + "," + i);
      infos.add(region);
    }
    when(table.getRegions()).thenReturn(infos);
    // Every scan gets an empty mocked scanner, so region reads succeed unless a test overrides
    // this stub.
    when(table.getScanner(any())).thenReturn(mock(ResultScanner.class));
    return table;
  }

  /**
   * budget caps the number of regions scanned across all tables together, not per table.
   */
  private RegionHealthCanary.CanaryResult run(int budget, HTable... tables) {
    return new RegionHealthCanary(connection, Arrays.asList(tables), budget).run();
  }

  @Test
  public void disabledTableIsNotScanned() throws IOException {
    HTable table = table("t", 2);
    when(admin.isTableDisabled(any())).thenReturn(true);
    RegionHealthCanary.TableResult result = run(10, table).tableResults.get(0);
    assertTrue(result.disabled);
    // A disabled table gets no region count, because its regions are never read.
    assertNull(result.numRegions);
    verify(table, never()).getScanner(any());
  }

  @Test
  public void unnamedTableIsSkipped() throws IOException {
    // This marker name makes the canary drop the table: it gets no result, and its regions are
    // never fetched.
    HTable unnamed = table("__CM_UNKNOWN_TABLE_NAME__", 1);
    RegionHealthCanary.CanaryResult result = run(10, unnamed, table("b", 1));
    assertEquals(1, result.tableResults.size());
    assertEquals("b", result.tableResults.get(0).tableName);
    verify(unnamed, never()).getRegions();
  }

  @Test
  public void regionBudgetIsSharedAcrossTables() throws IOException {
    // With a budget of 4, table a uses 3 and table b gets the 1 left. Table b still reports all 3
    // of its regions, and the total counts all 6, including the 2 left unscanned.
    RegionHealthCanary.CanaryResult result = run(4, table("a", 3), table("b", 3));
    assertEquals(3, result.tableResults.get(0).regionResults.size());
    assertEquals(1, result.tableResults.get(1).regionResults.size());
    assertEquals(Integer.valueOf(3), result.tableResults.get(1).numRegions);
    assertEquals(6, result.totalNumRegions);
  }

  @Test
  public void failedRegionScanIsKeptInItsResult() throws IOException {
    HTable table = table("t", 2);
    IOException down = new IOException("region down");
    // The first scan throws and later ones succeed, so region 0 fails and region 1 passes, with
    // results kept in scan order.
    when(table.getScanner(any())).thenThrow(down).thenReturn(mock(ResultScanner.class));
    List<RegionHealthCanary.RegionResult> results = run(10, table).tableResults.get(0).regionResults;
    assertEquals(2, results.size());
    // A failed region keeps the very exception thrown and has no read duration.
    assertEquals(down, results.get(0).error);
    assertNull(results.get(0).readDuration);
    assertNull(results.get(1).error);
    assertNotNull(results.get(1).readDuration);
  }
}
