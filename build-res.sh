#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, res/ to aapt) and runs
# Debian's aapt, which makes R for the app and each library and packs resources and assets.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/aar-res
S=(); P=()
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar-res/$n; mkdir -p $d
  unzip -o -q $a classes.jar 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -o -q $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S+=(-S $d/res); P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)); fi
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -0 mp3 -0 ogg -0 wav -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${P[*]}")"
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" com.mivorio.dev524178.app497720 \
  > $T/test-classes/com/android/tools/test_config.properties
