#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar (classes.jar into target/classes), then runs Debian's aapt over the app's resources and the unpacked AARs' res/: writes R.java for the app
# and for every library package, the resource package that Robolectric loads, and its test_config.properties.
set -euo pipefail
target=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/generated-sources/r" "$target/app/assets" "$target/robolectric/com/android/tools"
mkdir -p "$target/classes"
for f in "$target"/aar/*.aar; do
    d="${f%.aar}"
    rm -rf "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/classes"
done
args=(-S "$root/src/main/res")
pkgs=()
for aar in "$target"/aar/*/; do
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && args+=(-S "$aar/res")
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app/resources.ap_"
cat > "$target/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target/app" && pwd)/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$(cd "$target/app/assets" && pwd)
android_custom_package=no.zalnodor.free.turkompisenactivity
PROPS
