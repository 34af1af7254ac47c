#!/usr/bin/env bash
# Start of the stand-in host (see README):
#   ./run.sh [--data FILE.json]... [--dump ENTITY]... pkg.Class#method[(Type,..)] [ARGS.json] [more calls...]
#   ./run.sh [--data FILE.json]... [--dump ENTITY]... --op OPKEY --entity ENTITY --ids 1,2
# Compiles with Maven and runs stubhost.Runner on the project's classpath; prints the run as JSON.
set -e
root="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" stubhost.Runner "$@"
