#!/usr/bin/env bash
# Run by Maven in target/: fetches Cordova's Android framework and its whitelist plugin (npm
# registry), unpacks the AARs that copy-dependencies left in aars/ onto the class paths, and makes
# R.java and the resource apk with aapt, plus the test_config.properties that Robolectric reads
# them through.
# Arguments: the cordova-android version, the whitelist plugin's version, aapt's framework-res.apk.
set -euo pipefail
framework_res=$3
src=$(cd .. && pwd)/src/main

# Unpacks one folder of an npm package under cordova/<package>/package/.
fetch() {
  if [ ! -d "cordova/$1/package/$3" ]; then
    mkdir -p "cordova/$1"
    (cd "cordova/$1" && npm pack --silent "$1@$2" >/dev/null && tar xzf "$1-$2.tgz" "package/$3")
  fi
}
fetch cordova-android "$1" framework/src
fetch cordova-plugin-whitelist "$2" src/android

mkdir -p classes test-classes aar generated-sources/r
res_args=()
packages=()
for f in aars/*.aar; do
  name=$(basename "$f" .aar)
  dir=aar/$name
  out=classes
  case $name in androidx.test*) out=test-classes ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$f" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$out"
    fi
  fi
  if [ "$out" = classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$src/AndroidManifest.xml" -S "$src/res" "${res_args[@]}" -A "$src/assets" \
  --extra-packages "$extra" -I "$framework_res" \
  -J generated-sources/r -F resources.ap_

mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$src/AndroidManifest.xml
android_merged_assets=$src/assets
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.obvetix.swallowtail
EOF
