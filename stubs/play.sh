#!/usr/bin/env bash
# Starts the server stand-in with its DNS records, then the game stand-in with the mod loaded,
# once for each address given (default: the QUIC zone). Usage: bash stubs/play.sh [address...]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -f stubs install
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/hermes-1.0.0.jar:$(cat target/classpath.txt)"
out=$(mktemp)
java -cp "$classpath" stub.server.GameServer hermes.test 765 1.20.6 "A Hermes server" 3 20 > "$out" &
server=$!
trap 'kill $server; wait $server || true; rm -f "$out"' EXIT
until [ -s "$out" ]; do sleep 0.2; done
read -r port dns < "$out"
echo "Server on 127.0.0.1:$port (QUIC and TCP), DNS on 127.0.0.1:$dns"
for address in "${@:-hermes.test}"; do
  echo "== ${address/PORT/$port}"
  java -javaagent:stubs/target/hermes-stubs-1.0.0.jar -Djava.naming.provider.url="dns://127.0.0.1:$dns" \
    -cp "$classpath" net.minecraft.client.main.Main "${address/PORT/$port}"
done
