#!/bin/sh
# Run by Maven before compiling: adds Capacitor's sources and the AARs' classes, and packages all
# resources into target/app.ap_ for Robolectric.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/gen target/aars
mkdir -p target/gen target/classes target/aars
cp -r $cap/java/. target/gen
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d target/classes
  [ -d $dir/res ] && res="$res -S $dir/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
# The old aapt refuses <id name="..."/> in values files.
find target/aars -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
aapt package -f -M src/main/AndroidManifest.xml $res --auto-add-overlay -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -m -J target/gen --extra-packages $packages
# src/main/java holds the app's own R.
rm target/gen/com/zendatia/smart/R.java
