#!/usr/bin/env bash
# Builds and runs the tests: everything is resolved online first, then the tests run offline
# inside network namespaces of their own (build-tools/netns.sh).
set -eu
cd "$(dirname "$0")/.."
bash build-tools/resolve.sh
bash build-tools/netns.sh mvn -B -o test "$@"
