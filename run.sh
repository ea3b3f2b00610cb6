#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, with the score server stand-in beside it.
# Builds first when the jar is missing or older than the sources.
set -e
cd "$(dirname "$0")"
if [ ! -f target/quiz.jar ] || [ ! -f target/score-server.p12 ] || [ -n "$(find src stubs pom.xml -newer target/quiz.jar -print -quit)" ]; then
  mvn -q package -DskipTests
fi
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
# the stand-in serves HTTPS with the key the build made; the game's JVM trusts that certificate
store="target/score-server.p12"
pass="score-server"
java -Djavax.net.ssl.keyStore=$store -Djavax.net.ssl.keyStorePassword=$pass stubs/server/ScoreServer.java 8765 &
server=$!
trap 'kill $server' EXIT
java -Djavax.net.ssl.trustStore=$store -Djavax.net.ssl.trustStorePassword=$pass -cp "$(cat target/emulator.classpath)" \
  org.microemu.app.Main --appclasspath target/quiz.jar --propertiesjad target/quiz.jad TheMidlet
