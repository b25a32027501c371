#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the compile class
# path (by unzipping them into target/classes), and runs aapt over the app's res/ plus every AAR's
# res/ to write R.java (for the app and each AAR package) and the binary resource APK that
# Robolectric loads (android_resource_apk in com/android/tools/test_config.properties).
set -euo pipefail
base=$1
target=$2
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aar-files/main/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar-files/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" classes.jar -d "$target/aar/$name"
done
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  "${extra[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
PROPS
