#!/bin/sh
# Makes what the Android tools would: the support library's classes from its AARs, R from src/main/res by aapt,
# the resource package, and the file that tells Robolectric where both are.
# Usage: build-res.sh <build dir> <framework-res.apk>
set -e
out=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar-res"
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    androidx.test.*) dest="$out/test-classes" ;;
    *) dest="$out/classes" ;;
  esac
  rm -rf "$out/aar-tmp" && mkdir -p "$out/aar-tmp"
  if unzip -q -o "$aar" classes.jar -d "$out/aar-tmp" 2>/dev/null; then
    unzip -q -o "$out/aar-tmp/classes.jar" -d "$dest"
  fi
done
# the jars' manifests are not the build's
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"
rm -rf "$out/aar-tmp" "$out/aar-res/recyclerview-v7"
unzip -q -o "$out/aar/com.android.support.recyclerview-v7.aar" 'res/*' -d "$out/aar-res/recyclerview-v7"
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.recyclerview \
  -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$out/aar-res/recyclerview-v7/res" $assets \
  -I "$framework" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
