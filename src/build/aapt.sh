#!/usr/bin/env bash
# Links the app's resources with aapt2 and the AndroidX AARs' (unpacked by maven-dependency-plugin into
# target/aar-files), writes R for the app and every library package, puts the AARs' classes on the
# class path and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
rm -rf "$t/flat" && mkdir -p "$t/flat" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar-files/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/aars/$n"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && { mkdir -p "$t/classes" && unzip -qo "$d/classes.jar" -d "$t/classes"; }
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$t/flat/$n.zip"
    res+=(-R "$t/flat/$n.zip")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# aapt2 keeps the ids that res/values/public*.xml pin, such as the anim at 0x7f01001e
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
aapt2 link -o "$t/cloudphone.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java "$t/generated-sources/r" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}" -R "$t/flat/app.zip"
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
