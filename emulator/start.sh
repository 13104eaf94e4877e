#!/usr/bin/env bash
# Starts a part in MicroEmulator's window: emulator/start.sh 001|002 [MicroEmulator options...]
# Builds nothing: run `mvn -q package` first. Settings (RecordStores) persist in ~/.microemulator.
# ME_DEVICE picks another device descriptor (default skin/device240.xml; skin/device480.xml for a 480x640 phone).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
part=$1; shift
me=${ME_JAR:-$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar}
[ -f "$me" ] || mvn -q dependency:get -Dartifact=org.microemu:microemulator:2.0.4
exec java ${JAVA_OPTS:-} -cp "$me:$here" org.microemu.app.Main --logCallLocation false \
  --device "${ME_DEVICE:-skin/device240.xml}" "$@" "$here/../${part}_unnamed/target/metro-${part}-1.0.jar"
