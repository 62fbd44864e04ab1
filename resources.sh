#!/bin/bash
# Run by Maven before compiling: puts the AARs' classes on the class path, links the app's and its
# libraries' resources with Debian's aapt2 into target/app.apk (the ids R.java holds kept by
# src/main/stable-ids.txt), writes the libraries' R classes and merges the assets into target/assets.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/lib $T/res $T/assets
mkdir -p $T/lib $T/classes $T/res $T/assets $T/generated-sources/r
packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $T/lib/$name
  [ -f $T/lib/$name/classes.jar ] && unzip -qo $T/lib/$name/classes.jar -d $T/classes
  [ -d $T/lib/$name/res ] && aapt2 compile --dir $T/lib/$name/res -o $T/res/$name.zip
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/lib/$name/AndroidManifest.xml)
done
aapt2 compile --dir $CAP/res -o $T/res/capacitor.zip
aapt2 compile --dir src/main/res -o $T/app.zip
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt2 link -o $T/app.apk --manifest src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $T/res/*.zip -R $T/app.zip --auto-add-overlay -A $T/assets --stable-ids src/main/stable-ids.txt \
  --java $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages $packages
