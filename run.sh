#!/usr/bin/env bash
# bash run.sh test    builds the app and runs every test against the Memoryq replacement
# bash run.sh start   launches the app under Robolectric as on a first start and prints its screen
set -e
cd "$(dirname "$0")"
mkdir -p target
# The replacement's certificate, made on this machine; the test JVM trusts it (pom.xml's argLine).
[ -f target/server.p12 ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
  -keystore target/server.p12 -storepass changeit -keypass changeit > /dev/null 2>&1
java stubs/server/MemoryqServer.java target/server.p12 changeit > target/server.log 2>&1 &
server=$!
trap 'kill $server 2> /dev/null' EXIT
for _ in $(seq 150); do grep -q "ingest on" target/server.log && break; sleep 0.2; done
grep -q "ingest on" target/server.log || { cat target/server.log; exit 1; }
case "$1" in
  start) mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false ;;
  test) mvn -B test ;;
  *) echo "usage: bash run.sh test|start"; exit 2 ;;
esac
