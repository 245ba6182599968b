#!/usr/bin/env bash
# Builds what Android's tools would: the AARs' classes into target/classes, R.java for the app and
# every AAR package, the resource apk, and the test_config.properties that Robolectric reads.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
args=() pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}/
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  # aapt 1 takes no <id name="x"/> in values.xml
  for v in "$d"res/values/values.xml; do
    [ -f "$v" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$v"
  done
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# API 29, which aapt links against, has no camera or microphone service types; Robolectric reads them
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
[ -d src/main/res ] && args=(-S src/main/res "${args[@]}")
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalvinix.live
P
