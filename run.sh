#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, with the score server stand-in beside it.
# Builds first when the jar is missing or older than the sources.
set -e
cd "$(dirname "$0")"
if [ ! -f target/quiz.jar ] || [ -n "$(find src stubs pom.xml -newer target/quiz.jar -print -quit)" ]; then
  mvn -q package -DskipTests
fi
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
java stubs/server/ScoreServer.java 8765 &
server=$!
trap 'kill $server' EXIT
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --appclasspath target/quiz.jar --propertiesjad target/quiz.jad TheMidlet
