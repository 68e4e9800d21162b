#!/usr/bin/env bash
# Starts the app under Robolectric (the host, src/test/java/com/elvanex/viCANdo/AppHost.java) in a
# network namespace of its own, joined by a veth pair to a second one whose name it prints (a PC
# side for the PC link, where build-tools/blackbird.sh also runs a Kvaser Blackbird stand-in).
# Usage: build-tools/start.sh [seconds] [commands file or FIFO]
set -eu
cd "$(dirname "$0")/.."
seconds=${1:-30}
commands=${2:-}
[ -n "$commands" ] && commands=$(realpath "$commands")
bash build-tools/resolve.sh
bash build-tools/netns.sh sh -c 'echo "start: PC-side namespace $VICANDO_PEER_NS"; exec "$@"' sh \
  bash build-tools/blackbird.sh mvn -B -o test -Dtest=AppHost \
  -Dsurefire.failIfNoSpecifiedTests=false -Dhost.seconds="$seconds" -Dhost.commands="$commands"
