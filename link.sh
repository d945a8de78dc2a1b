#!/usr/bin/env bash
# Build step (Maven's generate-sources): puts the AARs' classes on the class path and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, the apk that
# Robolectric loads, with R for Capacitor and each AAR package.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=() packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  x=$t/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $x
  # Robolectric's own AARs belong to the tests.
  case $x in */monitor-*|*/espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in $x/classes.jar $x/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d $out
  done
  [ -d $x/res ] && res+=(-S $x/res)
  [ -s $x/R.txt ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
done
# aapt v1 knows neither <id name=".."/> nor API 31's android:lStar (kept as core's local attr).
find $t/aar-x -path '*/res/values*/*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages \
  -J $t/generated-sources/aapt -F $t/resources.ap_
# The committed R.java keeps the app's ids.
rm $t/generated-sources/aapt/asia/qiling/xingya2/R.java
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
