#!/usr/bin/env bash
# Links the app's resources with the AndroidX AARs' (unpacked by maven-dependency-plugin into
# target/aar-files), writes R for the app and every library package, puts the AARs' classes on the
# class path and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
res=() pkgs=()
for a in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$a" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && { mkdir -p "$t/classes" && unzip -qo "$d/classes.jar" -d "$t/classes"; }
  if [ -d "$d/res" ]; then
    # aapt is older than the <id name="x"/> form
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/cloudphone.ap_"
# androidx.test:monitor's classes for Robolectric
m=$(find ~/.m2/repository/androidx/test/monitor -name '*.aar' 2>/dev/null | sort | tail -1)
if [ -n "$m" ]; then
  rm -rf "$t/monitor" && mkdir -p "$t/monitor" && unzip -qo "$m" classes.jar -d "$t/monitor"
  (cd "$t/test-classes" && unzip -qo ../monitor/classes.jar)
fi
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$t/cloudphone.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.aliyun.wuying.cloudphone
P
