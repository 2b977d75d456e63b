#!/usr/bin/env bash
# Builds the project, starts what the example needs (see README), then the example; Ctrl-C stops all.
set -euo pipefail
cd "$(dirname "$0")/.."
R=$PWD/example/target/run
rm -rf "$R" && mkdir -p "$R"
P=""  # stopped newest first, so the broker stops before ZooKeeper
start() { "$@" & P="$! $P"; }
trap 'set +e; for p in $P; do kill $p; wait $p; done 2>/dev/null' EXIT
up() {
    for i in $(seq 60); do (echo >/dev/tcp/127.0.0.1/$1) 2>/dev/null && return; sleep 1; done
    echo "nothing on port $1: see $R" >&2; exit 1
}

# build; each module's class path goes to its target/cp.txt
mvn -q -B install -Dmaven.test.skip=true dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DincludeScope=runtime
mvn -q -B -f example/broker/pom.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DincludeScope=runtime

redis-cli ping >/dev/null 2>&1 || start redis-server --bind 127.0.0.1 --port 6379 --save '' >"$R/redis.log"
printf 'dataDir=%s/zk\nclientPort=2181\nclientPortAddress=127.0.0.1\n' "$R" >"$R/zk.properties"
printf 'log4j.rootLogger=INFO,o\nlog4j.appender.o=org.apache.log4j.ConsoleAppender\nlog4j.appender.o.layout=org.apache.log4j.SimpleLayout\n' >"$R/log4j.properties"
K="java -Dlog4j.configuration=file:$R/log4j.properties -cp $(cat example/broker/target/cp.txt)"
start $K org.apache.zookeeper.server.ZooKeeperServerMain "$R/zk.properties" >"$R/zookeeper.log" 2>&1
up 2181
start $K kafka.Kafka /dev/null --override zookeeper.connect=127.0.0.1:2181 --override log.dirs="$R/kafka" \
    --override listeners=PLAINTEXT://127.0.0.1:9092 --override offsets.topic.replication.factor=1 \
    --override group.initial.rebalance.delay.ms=0 >"$R/kafka.log" 2>&1
# one line per datagram: access log, Kafka trace and monitor records
start socat -u UDP-RECVFROM:9999,fork SYSTEM:'awk 1'
start java -cp "stubs/target/classes:$(cat stubs/target/cp.txt)" com.eg.ftbl.stubs.OwnerInfoStub 8091 \
    13800000000:secret:123456:user-uuid-1:court-uuid-1 >"$R/stub.log" 2>&1
up 6379; up 9092; up 8091

java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "example/target/classes:$(cat example/target/cp.txt)" com.eg.ftbl.example.ExampleApplication
