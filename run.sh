#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator from its JAD: in a window, or with
# --headless in none. --rms memory keeps the record stores for this run only.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath \
    -Dmdep.outputFile=target/classpath -Dmdep.includeScope=test
main=org.microemu.app.Main
if [ "${1:-}" = --headless ]; then
    main=org.microemu.app.Headless
    shift
fi
exec java -cp "$(cat target/classpath)" "$main" "$@" target/app.jad
