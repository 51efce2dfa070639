#!/usr/bin/env bash
# Does what Gradle's Android plugin does for this app, with Debian's aapt: puts the classes of the
# AndroidX and Cordova AARs (copied to OUT/aar by Maven) in the build, links the app's, the AARs'
# and Capacitor's resources and assets into one resource APK with an R class for each library
# package, and writes the config that tells Robolectric where they are.
# Usage: prepare-android.sh OUT OFFLINE_EDITION
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
offline=$2
framework=/usr/share/android-framework-res/framework-res.apk
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main

rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
resources=(-S src/main/res)
packages=(com.getcapacitor.android)
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt takes an id only as <item type="id">.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
resources+=(-S "$capacitor/res")

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A src/main/assets -A "$capacitor/assets" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The app's own R stands in src/main/java with the ids that res/values/public.xml fixes.
rm "$out/generated-sources/r/lt/ag/miskogis/R.java"

if [ "$offline" = true ]; then
  rm -rf "$out/generated-sources/offline-java"
  cp -r src/main/java "$out/generated-sources/offline-java"
  sed -i 's/OFFLINE_EDITION = false;/OFFLINE_EDITION = true;/' \
    "$out/generated-sources/offline-java/lt/ag/miskogis/BuildConfig.java"
fi

cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_custom_package=lt.ag.miskogis
CONFIG
