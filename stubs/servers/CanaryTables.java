// Seed data for the stand-in HBase (run by ../servers.sh with the hbase profile's classpath, as a
// source-file program): the tables the region-health canary checks, one of them disabled.
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Connects to HBase through a local ZooKeeper whose port is args[0], creates three one-family
 * tables, pre-splitting canary_split at key m, writes one row each, then disables canary_disabled.
 */
public class CanaryTables {
  public static void main(String[] args) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", "127.0.0.1");
    conf.set("hbase.zookeeper.property.clientPort", args[0]);
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Admin admin = connection.getAdmin()) {
      for (String name : new String[] {"canary_split", "canary_plain", "canary_disabled"}) {
        TableName table = TableName.valueOf(name);
        admin.createTable(TableDescriptorBuilder.newBuilder(table)
            .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f")).build(),
            name.equals("canary_split") ? new byte[][] {Bytes.toBytes("m")} : new byte[0][]);
        try (Table rows = connection.getTable(table)) {
          rows.put(new Put(Bytes.toBytes("row")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("q"),
              Bytes.toBytes(name)));
        }
      }
      admin.disableTable(TableName.valueOf("canary_disabled"));
    }
  }
}
