#!/usr/bin/env bash
# Unpacks the AARs, puts their classes.jar into target/classes and target/test-classes (so they are on the class
# path), then Debian's aapt makes every R class (app, ru.obvonex.drivers10.fptr, each library package) and the
# resource APK that Robolectric loads, from src/main/res and the AARs' res folders.
set -euo pipefail
aars=target/aars; gen=target/generated-sources/r
mkdir -p "$gen" target/classes target/test-classes
args=(); pkgs=ru.obvonex.drivers10.fptr
for f in "$aars"/*.aar target/test-aars/monitor.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
    [ "$d" = target/test-aars/monitor ] && out=target/test-classes || out=target/classes
    (cd "$out" && jar xf "../../$d/classes.jar")
  fi
  [ "$d" = target/test-aars/monitor ] && continue
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ --extra-packages "$pkgs"
