#!/usr/bin/env bash
# Runs Maven 3.9.16 (which Tycho needs) on JDK 25; the machine's own Maven fetches it from Maven Central once.
set -e
cd "$(dirname "$0")"
export JAVA_HOME=${JDK25:-/usr/lib/jvm/temurin-25-jdk-amd64}
M=$HOME/.m2/apache-maven-3.9.16
if [ ! -x "$M/bin/mvn" ]; then
  (cd "$HOME" && mvn -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory="$HOME/.m2")
  tar -xzf "$HOME/.m2/apache-maven-3.9.16-bin.tar.gz" -C "$HOME/.m2"
fi
exec "$M/bin/mvn" "$@"
