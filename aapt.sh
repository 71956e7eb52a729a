#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin has copied every
# AAR (transitive, all scopes) to <build-dir>/aars/.  Usage: aapt.sh <basedir> <build-dir>
set -euo pipefail
base=$1 out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$out"/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir "$d" && (cd "$d" && jar xf "$aar")
    # AAR code -> target/classes, which is on both the compile and the test class path
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out/classes" && jar xf "$j"); fi
    done
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
# Robolectric's build-system API (binary resources): read from the test class path
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.garnetro.doctorandroid89
PROPS
