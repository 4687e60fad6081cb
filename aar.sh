#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar (their classes into
# target/classes), then links the resources with Debian's aapt: R classes to target/r, the resource
# apk and Robolectric's test_config.properties to target/classes.
set -e
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt v1 doesn't read aapt2's <id name="x"/> shorthand.
  find $d/res -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
  res+=(-S $d/res) pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
mkdir -p $t/r $t/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
  -J $t/r -F $t/classes/resources.ap_
# The app's own R is src/main/java's.
rm $t/r/com/evrevel/lojistik/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/classes/resources.ap_ \
  $PWD/src/main/AndroidManifest.xml > $t/classes/com/android/tools/test_config.properties
