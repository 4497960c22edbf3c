#!/usr/bin/env bash
# Device console: builds the app, then runs it on Robolectric with the phone around it
# (stubs/console/stubs/console/DeviceConsole.java). Commands come one a line on standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    stubs.console.DeviceConsole
