#!/usr/bin/env bash
# Runs a command (under build-tools/netns.sh) while the Kvaser Blackbird stand-in (V2) serves in the
# second namespace on 192.168.231.2, where the app's discovery broadcast to 192.168.231.255 finds it.
#   usage: build-tools/blackbird.sh <command> [args...]
set -u
ip netns exec "$VICANDO_PEER_NS" java -cp target/test-classes:target/classes \
  com.elvanex.stubs.kvaser.KvaserBlackbird V2 192.168.231.2 &
blackbird=$!
"$@"
rc=$?
kill "$blackbird"
exit $rc
