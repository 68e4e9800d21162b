#!/usr/bin/env bash
# Resolves online what the offline runs of test.sh and start.sh need: the build, and surefire's
# JUnit provider, which Maven would fetch only when the tests start.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test-compile
surefire=$(sed -n 's:.*<surefire.version>\(.*\)</surefire.version>.*:\1:p' pom.xml)
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:"$surefire"
