/*
 * Probes HBase tables by reading one key-only row per region and timing each read. run() times
 * checkTables(). checkTables() walks the tables in order and calls checkTable() for each with the
 * remaining region budget, and checkTable() calls checkRegion() for each region. Results nest as
 * CanaryResult, then TableResult, then RegionResult. Errors are stored in these objects rather
 * than thrown.
 */
package systest.cdhclient.hbase.canary;

import com.cloudera.cmf.cdhclient.common.hbase.HConnection;
import com.cloudera.cmf.cdhclient.common.hbase.HRegionInfo;
import com.cloudera.cmf.cdhclient.common.hbase.HTable;
import com.cloudera.cmf.cdhclient.common.hbase.ResultScanner;
import com.cloudera.cmf.cdhclient.common.hbase.Scan;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;

public class RegionHealthCanary {
  private final HConnection connection;
  private final List<HTable> tables;
  /**
   * Shared budget of RegionResults across all tables; regions beyond it are counted in numRegions
   * but not scanned.
   */
  private final int maxRegionResultsToStore;

  public RegionHealthCanary(HConnection connection, List<HTable> tables,
      int maxRegionResultsToStore) {
    Preconditions.checkNotNull(connection);
    Preconditions.checkNotNull(tables);

    this.connection = connection;
    this.tables = tables;
    this.maxRegionResultsToStore = maxRegionResultsToStore;
  }

  /**
   * Returns a CanaryResult
   */
  public CanaryResult run() {
    // If checkTables throws, the exception becomes the canary error. results then holds only the
    // tables finished before the throw.
    List<TableResult> results = Lists.newArrayListWithCapacity(tables.size());
    Throwable error = null;
    Instant startTime = new Instant();
    Instant endTime = null;
    try {
      checkTables(results);
    } catch (Exception ex) {
      System.err
          .println("Error running region health canary: " + ex.getMessage());
      error = ex;
    } finally {
      // Set in finally, so the duration and result always have an end time.
      endTime = new Instant();
    }
    Duration canaryRunDuration = new Duration(startTime, endTime);
    return makeCanaryResult(endTime, canaryRunDuration, results, error);
  }

  protected CanaryResult makeCanaryResult(Instant canaryTime,
      Duration canaryDuration, List<TableResult> tableResults, Throwable error) {
    // sum up the numRegions in the tableResults
    int totalNumRegions = 0;
    for (TableResult result : tableResults) {
      // numRegions is null for disabled tables and for tables whose region list failed, so those
      // add nothing. Tables cut off by the budget still count every region. For example, tables
      // with 5, null and 3 regions give 8.
      if (result.numRegions != null) {
        totalNumRegions += result.numRegions;
      }
    }

    return new CanaryResult(canaryTime, canaryDuration, totalNumRegions,
        tableResults, error);
  }

  protected TableResult checkTable(HTable table, String tableName,
      int maxRegionsToStore) {
    Integer numRegions = null;
    List<RegionResult> results = Lists.newLinkedList();
    // short-circuit for disabled tables
    try {
      // A disabled table, or a failed disabled check, returns before any region is scanned,
      // leaving numRegions null.
      if (connection.getAdmin().isTableDisabled(table.getTableName())) {
        return new TableResult(tableName, results, null, null, true);
      }
    } catch (IOException e) {
      // store the exception in the table result
      System.out.println("Unable to check if table=" + tableName
          + " is disabled. Storing error in canary results.");
      return new TableResult(tableName, results, null, e);
    }

    Throwable error = null;
    try {
      List<HRegionInfo> regions = table.getRegions();
      numRegions = regions.size();

      for (HRegionInfo region : regions) {
        // With a budget of 0 no region is scanned, but numRegions still holds the full count.
        if (results.size() >= maxRegionsToStore) {
          break;
        }

        RegionResult regionResult = checkRegion(table, region);
        // Check to see if the region error was caused because the table
        // was disabled. Short-circuit
        if (regionResult.error != null) {
          try {
            if (connection.getAdmin().isTableDisabled(table.getTableName())) {
              return new TableResult(tableName, results, numRegions, null, true);
            }
          } catch (IOException e) {
            System.out.println("Unable to check if table=" + tableName
                + " is disabled after finding error checking region. "
                + "Storing error in canary results.");
            return new TableResult(tableName, results, numRegions, e);
          }
        }

        results.add(regionResult);
      }
    } catch (Exception ex) {
      System.err.println("Error checking table=" + tableName
          + ", storing error in canary results: " + ex.getMessage());
      // For example, a getRegions failure lands here. Region results gathered before the failure
      // are kept.
      error = ex;
    }

    return new TableResult(tableName, results, numRegions, error);
  }

  protected RegionResult checkRegion(HTable table, HRegionInfo region) {
    // The scan is bounded to the region's key range. Batch 1, no block caching and a key-only
    // filter keep the probe to one small read.
    Scan scan = new Scan(region.getStartKey(), region.getEndKey());
    scan.setBatch(1);
    scan.setCacheBlocks(false);
    scan.setKeyOnlyFilter(true);
    ResultScanner rs = null;
    String hostname = null;
    Duration readDuration = null;
    Throwable error = null;
    try {
      rs = table.getScanner(scan);
      Instant readStart = Instant.now();
      // Attempt a read
      rs.next();
      // In Joda-Time a null end instant means now, so this is the time taken by rs.next().
      readDuration = new Duration(readStart, null);
      // Reached only after a successful read; on IOException, hostname and readDuration both stay
      // null.
      hostname = connection.safeGetRegionHost(table.getTableName(),
          table.safeGetTableName(), region);
    } catch (IOException ex) {
      System.err.println("Unable to scan region="
          + region.getRegionNameStr() + ", storing error in canary results."
          + ex.getMessage());
      error = ex;
    } finally {
      // closeQuietly skips a null scanner and ignores close errors.
      IOUtils.closeQuietly(rs);
    }
    return new RegionResult(region.getRegionNameStr(), readDuration, hostname,
        error);
  }

  @VisibleForTesting
  protected void checkTables(List<TableResult> results) {
    Preconditions.checkNotNull(results);

    // The budget shrinks by what each table stored. For example, 1000 with tables of 600 and 700
    // regions stores 600, then 400, then none for later tables.
    int remainingRegionsToStore = maxRegionResultsToStore;
    for (HTable table : tables) {
      // If we fail to access the table 'safeGetTableName', do not attempt to
      // scan the table
      String tableName = table.safeGetTableName();
      // Tables with this name marker get no TableResult.
      if ("__CM_UNKNOWN_TABLE_NAME__".equals(tableName)) {
        continue;
      }

      TableResult tableResult = checkTable(table, tableName,
          remainingRegionsToStore);
      remainingRegionsToStore -= tableResult.regionResults.size();
      results.add(tableResult);
    }
  }

  public static class CanaryResult {
    public final Instant canaryTime;
    public final Duration canaryDuration;
    public final int totalNumRegions;
    public final List<TableResult> tableResults;
    public final Throwable error;

    public CanaryResult(Instant canaryTime, Duration canaryDuration,
        int totalNumRegions, List<TableResult> tableResults, Throwable error) {
      Preconditions.checkNotNull(canaryTime);
      Preconditions.checkNotNull(canaryDuration);
      Preconditions.checkNotNull(tableResults);

      this.canaryTime = canaryTime;
      this.canaryDuration = canaryDuration;
      this.totalNumRegions = totalNumRegions;
      this.tableResults = tableResults;
      this.error = error;
    }
  }

  /**
   * disabled is true only on the disabled short-circuit paths; the four-argument constructor sets
   * it false.
   */
  public static class TableResult {
    public final String tableName;
    public final Integer numRegions;
    public final List<RegionResult> regionResults;
    public final boolean disabled;
    public final Throwable error;

    public TableResult(String tableName, List<RegionResult> regionResults,
        Integer numRegions, Throwable error) {
      this(tableName, regionResults, numRegions, error, false);
    }

    public TableResult(String tableName, List<RegionResult> regionResults,
        Integer numRegions, Throwable error, boolean disabled) {
      Preconditions.checkNotNull(tableName);
      Preconditions.checkNotNull(regionResults);

      this.tableName = tableName;
      this.numRegions = numRegions;
      this.regionResults = regionResults;
      this.error = error;
      this.disabled = disabled;
    }
  }

  public static class RegionResult {
    public final String regionName;
    public final String hostname;
    public final Duration readDuration;
    public final Throwable error;

    public RegionResult(String regionName, Duration readDuration,
        String hostname, Throwable error) {
      this.regionName = regionName;
      this.readDuration = readDuration;
      this.hostname = hostname;
      this.error = error;
    }
  }
}
