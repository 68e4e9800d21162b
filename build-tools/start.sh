#!/usr/bin/env bash
# Starts the app under Robolectric (the host, src/test/java/com/elvanex/viCANdo/AppHost.java) in a
# network namespace of its own. Usage: build-tools/start.sh [seconds] [commands file or FIFO]
set -eu
cd "$(dirname "$0")/.."
seconds=${1:-30}
commands=${2:-}
[ -n "$commands" ] && commands=$(realpath "$commands")
mvn -B -q test-compile
bash build-tools/netns.sh bash build-tools/blackbird.sh mvn -B -o test -Dtest=AppHost \
  -Dsurefire.failIfNoSpecifiedTests=false -Dhost.seconds="$seconds" -Dhost.commands="$commands"
