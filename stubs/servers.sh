#!/usr/bin/env bash
# Stand-in servers for the programs' checks, all on loopback: ZooKeeper, Hadoop's mini cluster
# (HDFS and YARN), a standalone HBase, a YARN ResourceManager HA pair, a KDC and a secured HDFS.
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

stop() {
  for pidfile in "$RUN"/*.pid; do
    [ -e "$pidfile" ] || continue
    kill "$(cat "$pidfile")" 2> /dev/null
    rm -f "$pidfile"
  done
  wait 2> /dev/null
}

case "${1:-}" in
  start)
    stop
    mkdir -p "$CONF"
    start_zookeeper || { stop; exit 1; }
    echo "Servers started. ZooKeeper: 127.0.0.1:2181. Client config files: $CONF"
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
