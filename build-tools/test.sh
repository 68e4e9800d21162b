#!/usr/bin/env bash
# Builds and runs the tests: everything is resolved online first, then the tests run offline
# inside network namespaces of their own (build-tools/netns.sh).
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test-compile
surefire=$(sed -n 's:.*<surefire.version>\(.*\)</surefire.version>.*:\1:p' pom.xml)
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:"$surefire"
bash build-tools/netns.sh mvn -B -o test "$@"
