#!/usr/bin/env bash
# Runs the command it is given beside the workshop stand-in (stubs/workshop.js): makes the network
# namespace garage-stub with a veth pair (10.77.0.1 on this side, 10.77.0.2 inside), starts the
# stand-in inside it, waits for its codes in target/stubs, maps www.googleapis.com to it and trusts
# its Drive certificate for the tests (target/stubs/hosts, trust.p12), runs the command, then
# removes all it made.
set -euo pipefail
cd "$(dirname "$0")/.."
ns=garage-stub out=target/stubs pid=
cleanup() {
    [ -z "$pid" ] || kill "$pid" 2>/dev/null || true
    ip netns del "$ns" 2>/dev/null || true
    ip link del garage-stub0 2>/dev/null || true
}
trap cleanup EXIT
cleanup
rm -rf "$out" && mkdir -p "$out"
ip netns add "$ns"
ip link add garage-stub0 type veth peer name garage-stub1
ip link set garage-stub1 netns "$ns"
ip addr add 10.77.0.1/24 dev garage-stub0 && ip link set garage-stub0 up
ip netns exec "$ns" ip addr add 10.77.0.2/24 dev garage-stub1
ip netns exec "$ns" ip link set garage-stub1 up
ip netns exec "$ns" ip link set lo up
ip netns exec "$ns" node stubs/workshop.js "$out" 10.77.0.2 &
pid=$!
for _ in $(seq 100); do [ -s "$out/pairing.txt" ] && break; sleep 0.1; done
[ -s "$out/pairing.txt" ] || { echo "the workshop stand-in did not start" >&2; exit 1; }
printf '127.0.0.1 localhost\n10.77.0.2 www.googleapis.com\n' > "$out/hosts"
keytool -importcert -noprompt -alias drive -file "$out/drive.pem" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass garage-stub >/dev/null
"$@"
