#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator from its JAD, with the stand-in shop server
# (stubs/) on the port that the JAD's host names: in a window, or with --headless in none.
# The server keeps the sessions of the phones it activated in ~/.melocat-shop-sessions.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath \
    -Dmdep.outputFile=target/classpath -Dmdep.includeScope=test
main=org.microemu.app.Main
if [ "${1:-}" = --headless ]; then
    main=org.microemu.app.Headless
    shift
fi
port=$(sed -n 's#^Cymeza-Host: http://localhost:\([0-9]*\).*#\1#p' target/app.jad)
java -cp target/classes:target/test-classes shopserver.ShopServer "$port" stubs/shop-data.txt "$HOME/.melocat-shop-sessions" &
server=$!
trap 'kill $server' EXIT
# The stand-ins come first, ahead of MicroEmulator's own classes; SMS goes to the server's gateway.
java -Dsms.gateway="http://localhost:$port/sms" \
    -cp "target/test-classes:stubs/device:$(cat target/classpath)" \
    "$main" --device org/microemu/device/default/fullscreen.xml "$@" target/app.jad
