#!/usr/bin/env bash
# Stand-in servers for the programs' checks, all on loopback: ZooKeeper, Hadoop's mini cluster
# (HDFS and YARN), a standalone HBase, a YARN ResourceManager HA pair, a KDC, a secured HDFS and a
# secured ResourceManager.
# Usage: servers.sh start | stop | test
#   start  starts them and writes the programs' client config files under target/run/conf
#   stop   stops them
#   test   builds stubs/ and the programs, starts the servers, runs all tests, stops the servers
set -u
here=$(cd "$(dirname "$0")" && pwd)
RUN=$here/target/run
CONF=$RUN/conf

# The classpath of one profile of servers/pom.xml.
classpath() {
  [ -s "$RUN/$1.cp" ] || mvn -B -q -f "$here/servers/pom.xml" -P "$1" dependency:build-classpath \
    -Dmdep.outputFile="$RUN/$1.cp" >&2
  cat "$RUN/$1.cp"
}

# launch NAME JAVA_ARGS...: runs java in RUN/NAME, logging to RUN/NAME.log.
launch() {
  local name=$1
  shift
  mkdir -p "$RUN/$name"
  (cd "$RUN/$name" && exec java "$@" > "$RUN/$name.log" 2>&1) &
  echo $! > "$RUN/$name.pid"
}

# await SECONDS NAME CONDITION: waits until CONDITION holds, while NAME still runs.
await() {
  for _ in $(seq "$1"); do
    eval "$3" && return 0
    kill -0 "$(cat "$RUN/$2.pid")" 2> /dev/null || break
    sleep 1
  done
  echo "$2 did not start; see $RUN/$2.log" >&2
  tail -20 "$RUN/$2.log" >&2
  return 1
}

listening() {
  (echo > "/dev/tcp/127.0.0.1/$1") 2> /dev/null
}

# site FILE NAME VALUE [NAME VALUE]...: writes a Hadoop XML settings file.
site() {
  local file=$1
  shift
  mkdir -p "$(dirname "$file")"
  {
    echo '<?xml version="1.0"?>'
    echo '<configuration>'
    while [ $# -gt 1 ]; do
      echo "  <property><name>$1</name><value>$2</value></property>"
      shift 2
    done
    echo '</configuration>'
  } > "$file"
}

start_zookeeper() {
  mkdir -p "$RUN/zookeeper/data"
  cat > "$RUN/zookeeper/zoo.cfg" <<CFG
tickTime=2000
dataDir=$RUN/zookeeper/data
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
CFG
  launch zookeeper -cp "$(classpath zookeeper)" org.apache.zookeeper.server.ZooKeeperServerMain \
    zoo.cfg
  await 60 zookeeper "listening 2181"
}

# Hadoop's mini cluster: HDFS on localhost:8020, YARN's ResourceManager on localhost:8032. Its
# node manager runs no auxiliary service (MapReduce's shuffle would listen on every address), and
# servers/SeedJob.java gives it an application to list.
start_hadoop() {
  local dir=$RUN/hadoop
  mkdir -p "$dir/tmp"
  echo '{"services": []}' > "$dir/aux-services.json"
  launch hadoop --add-opens java.base/java.lang=ALL-UNNAMED -Djava.io.tmpdir="$dir/tmp" \
    -cp "$(classpath hadoop)" org.apache.hadoop.mapreduce.MiniHadoopClusterManager \
    -D yarn.resourcemanager.hostname=localhost -D hadoop.tmp.dir="$dir/data" -format \
    -D mapreduce.jobhistory.admin.address=localhost:10033 \
    -D mapreduce.jobhistory.webapp.address=localhost:19888 -D yarn.nodemanager.hostname=localhost \
    -D dfs.datanode.ipc.address=127.0.0.1:0 \
    -D yarn.nodemanager.aux-services.manifest.enabled=true \
    -D yarn.nodemanager.aux-services.manifest="file://$dir/aux-services.json" \
    -nnport 8020 -rmport 8032 -jhsport 10020 -datanodes 1 -nodemanagers 1 \
    -writeConfig "$dir/cluster.xml"
  await 180 hadoop "[ -s '$dir/cluster.xml' ]" || return 1
  java -cp "$(classpath hadoop)" "$here/servers/SeedJob.java" localhost:8032 \
    > "$RUN/seed-job.log" 2>&1 || { echo "No seed job; see $RUN/seed-job.log" >&2; return 1; }
  site "$CONF/hdfs/core-site.xml" fs.defaultFS hdfs://localhost:8020
  site "$CONF/hdfs/hdfs-site.xml" dfs.replication 1
}

# A KDC (MiniKdc, realm EXAMPLE.COM) on localhost:20088; it writes kdc/krb5.conf and
# kdc/test.keytab with the principals tester, hdfs/localhost and mapred/localhost.
start_kdc() {
  local dir=$RUN/kdc
  mkdir -p "$dir"
  printf '%s\n' kdc.bind.address=localhost kdc.port=20088 org.name=EXAMPLE org.domain=COM \
    transport=TCP instance=stubs max.ticket.lifetime=86400000 max.renewable.lifetime=604800000 \
    debug=false > "$dir/kdc.properties"
  launch kdc -cp "$(classpath hadoop)" org.apache.hadoop.minikdc.MiniKdc "$dir" \
    "$dir/kdc.properties" "$dir/test.keytab" tester hdfs/localhost mapred/localhost
  await 60 kdc "[ -s '$dir/krb5.conf' ] && listening 20088" || return 1
  cp "$dir/krb5.conf" "$dir/test.keytab" "$CONF/"
}

# A second mini cluster, HDFS only, with Kerberos on: its namenode on localhost:9020.
start_secure_hdfs() {
  local dir=$RUN/secure-hdfs keytab=$RUN/kdc/test.keytab
  mkdir -p "$dir/tmp"
  launch secure-hdfs --add-opens java.base/java.lang=ALL-UNNAMED -Djava.io.tmpdir="$dir/tmp" \
    -Djava.security.krb5.conf="$RUN/kdc/krb5.conf" -cp "$(classpath hadoop)" \
    org.apache.hadoop.mapreduce.MiniHadoopClusterManager -D hadoop.tmp.dir="$dir/data" \
    -D hadoop.security.authentication=kerberos -D dfs.block.access.token.enable=true \
    -D dfs.namenode.kerberos.principal=hdfs/localhost@EXAMPLE.COM \
    -D dfs.namenode.keytab.file="$keytab" -D dfs.datanode.keytab.file="$keytab" \
    -D dfs.datanode.kerberos.principal=hdfs/localhost@EXAMPLE.COM \
    -D ignore.secure.ports.for.testing=true -D dfs.permissions.enabled=false \
    -D dfs.datanode.ipc.address=127.0.0.1:0 \
    -nomr -format -nnport 9020 -datanodes 1 -writeConfig "$dir/cluster.xml"
  await 180 secure-hdfs "[ -s '$dir/cluster.xml' ]" || return 1
  site "$CONF/secure-hdfs/core-site.xml" fs.defaultFS hdfs://localhost:9020
  site "$CONF/secure-hdfs/hdfs-site.xml" dfs.replication 1
}

# A ResourceManager with Kerberos on (principal mapred/localhost), its client port localhost:29032;
# no node manager. The seed job is submitted to it as tester.
start_secure_rm() {
  local dir=$RUN/secure-rm keytab=$RUN/kdc/test.keytab krb5=$RUN/kdc/krb5.conf
  site "$dir/conf/core-site.xml" hadoop.security.authentication kerberos \
    hadoop.rpc.protection authentication,privacy \
    hadoop.proxyuser.tester.hosts '*' hadoop.proxyuser.tester.groups '*'
  site "$dir/conf/yarn-site.xml" yarn.resourcemanager.hostname localhost \
    yarn.resourcemanager.address localhost:29032 \
    yarn.resourcemanager.scheduler.address localhost:29030 \
    yarn.resourcemanager.resource-tracker.address localhost:29031 \
    yarn.resourcemanager.admin.address localhost:29033 \
    yarn.resourcemanager.webapp.address localhost:29088 \
    yarn.resourcemanager.webapp.https.address localhost:29090 \
    yarn.resourcemanager.principal mapred/localhost@EXAMPLE.COM \
    yarn.resourcemanager.keytab "$keytab"
  launch secure-rm --add-opens java.base/java.lang=ALL-UNNAMED -Djava.security.krb5.conf="$krb5" \
    -cp "$dir/conf:$(classpath hadoop)" org.apache.hadoop.yarn.server.resourcemanager.ResourceManager
  await 120 secure-rm "listening 29032" || return 1
  java -Djava.security.krb5.conf="$krb5" -cp "$dir/conf:$(classpath hadoop)" \
    "$here/servers/SeedJob.java" localhost:29032 tester "$keytab" > "$RUN/secure-seed-job.log" 2>&1 \
    || { echo "No seed job; see $RUN/secure-seed-job.log" >&2; return 1; }
}

# Two ResourceManagers in HA mode, rm1 on 127.0.0.1:18032 and rm2 on localhost:28032 (client
# ports), with manual failover; rm1 is made active.
start_ha() {
  local dir=$RUN/ha settings=() id host port
  for id in rm1 rm2; do
    [ $id = rm1 ] && host=127.0.0.1 port=18 || host=localhost port=28
    settings+=(yarn.resourcemanager.hostname.$id $host
      yarn.resourcemanager.address.$id $host:${port}032
      yarn.resourcemanager.scheduler.address.$id $host:${port}030
      yarn.resourcemanager.resource-tracker.address.$id $host:${port}031
      yarn.resourcemanager.admin.address.$id $host:${port}033
      yarn.resourcemanager.webapp.address.$id $host:${port}088
      yarn.resourcemanager.webapp.https.address.$id $host:${port}090)
  done
  site "$dir/conf/yarn-site.xml" yarn.resourcemanager.ha.enabled true \
    yarn.resourcemanager.ha.automatic-failover.enabled false \
    yarn.resourcemanager.ha.automatic-failover.embedded false \
    yarn.resourcemanager.cluster-id stubs-ha yarn.resourcemanager.ha.rm-ids rm1,rm2 "${settings[@]}"
  for id in rm1 rm2; do
    launch $id --add-opens java.base/java.lang=ALL-UNNAMED -cp "$dir/conf:$(classpath hadoop)" \
      org.apache.hadoop.yarn.server.resourcemanager.ResourceManager \
      -D yarn.resourcemanager.ha.id=$id
  done
  await 120 rm1 "listening 18033" && await 120 rm2 "listening 28033" || return 1
  java -cp "$dir/conf:$(classpath hadoop)" org.apache.hadoop.yarn.client.cli.RMAdminCLI \
    -transitionToActive rm1 > "$RUN/ha-transition.log" 2>&1 \
    || { echo "rm1 did not become active; see $RUN/ha-transition.log" >&2; return 1; }
  await 60 rm1 "listening 18032"
}

# A standalone HBase: master, region server and their ZooKeeper (127.0.0.1:2182) in one JVM.
start_hbase() {
  local dir=$RUN/hbase
  site "$dir/conf/hbase-site.xml" hbase.cluster.distributed false \
    hbase.rootdir "file://$dir/root" hbase.tmp.dir "$dir/tmp" \
    hbase.zookeeper.property.dataDir "$dir/zookeeper" hbase.zookeeper.quorum 127.0.0.1 \
    hbase.zookeeper.property.clientPort 2182 hbase.unsafe.stream.capability.enforce false \
    hbase.master.ipc.address 127.0.0.1 hbase.regionserver.ipc.address 127.0.0.1 \
    hbase.master.info.port -1 hbase.regionserver.info.port -1
  printf 'log4j.rootLogger=INFO,out\nlog4j.appender.out=org.apache.log4j.ConsoleAppender\n%s\n' \
    'log4j.appender.out.layout=org.apache.log4j.PatternLayout' > "$dir/conf/log4j.properties"
  launch hbase --add-opens java.base/java.nio=ALL-UNNAMED -cp "$dir/conf:$(classpath hbase)" \
    org.apache.hadoop.hbase.master.HMaster start
  await 180 hbase "grep -q 'Master has completed initialization' '$RUN/hbase.log'" || return 1
  java -cp "$(classpath hbase)" "$here/servers/CanaryTables.java" 2182 > "$RUN/hbase-tables.log" 2>&1 \
    || { echo "Could not create the canary's tables; see $RUN/hbase-tables.log" >&2; return 1; }
  # The region servers' principal, which a secured run reads; this HBase itself runs unsecured.
  site "$CONF/hbase-site.xml" hbase.zookeeper.quorum 127.0.0.1 \
    hbase.zookeeper.property.clientPort 2182 \
    hbase.regionserver.kerberos.principal hbase/localhost@EXAMPLE.COM
}

stop() {
  local pid
  for pidfile in "$RUN"/*.pid; do
    [ -e "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    kill "$pid" 2> /dev/null
    for _ in $(seq 50); do
      kill -0 "$pid" 2> /dev/null || break
      sleep 0.2
    done
    kill -9 "$pid" 2> /dev/null
    rm -f "$pidfile"
  done
}

case "${1:-}" in
  start)
    stop
    mkdir -p "$RUN"
    find "$RUN" -mindepth 1 -maxdepth 1 ! -name '*.cp' -exec rm -rf {} +
    { start_zookeeper && start_hadoop && start_ha && start_hbase && start_kdc \
      && start_secure_hdfs && start_secure_rm; } || { stop; exit 1; }
    echo "Servers started: ZooKeeper on 127.0.0.1:2181; HDFS on localhost:8020 and YARN on"
    echo "localhost:8032 (mini cluster); ResourceManagers rm1 (active) on 127.0.0.1:18032 and"
    echo "rm2 (standby) on localhost:28032; HBase with its ZooKeeper on 127.0.0.1:2182."
    echo "Client config files are in $CONF:"
    echo "  hdfs/ (core-site.xml, hdfs-site.xml) for --hdfs-conf-dir, hdfs/hdfs-site.xml for --hdfs-conf"
    echo "  hbase-site.xml for --hb-conf"
    echo "  krb5.conf (for -Djava.security.krb5.conf) and test.keytab (principals tester,"
    echo "  hdfs/localhost and mapred/localhost, realm EXAMPLE.COM) of the KDC on localhost:20088"
    echo "  secure-hdfs/ for --hdfs-conf-dir: the secured HDFS on localhost:9020"
    echo "The secured ResourceManager (principal mapred/localhost) is on localhost:29032:"
    echo "  TestMapredCdhClient --jt localhost --jt-port 29032 --jt-princ mapred and"
    echo "  TestHueJobCdhClient --jt1 localhost --jt1-port 29032 --jt-user USER, each with"
    echo "  -Djava.security.krb5.conf and --principal tester --keytab test.keytab --realm EXAMPLE.COM"
    ;;
  stop)
    stop
    ;;
  test)
    mvn -B -q -f "$here/pom.xml" install || exit 1
    "$0" start || exit 1
    (cd "$here/.." && mvn -B test)
    rc=$?
    "$0" stop
    exit $rc
    ;;
  *)
    echo "usage: $0 start|stop|test" >&2
    exit 2
    ;;
esac
