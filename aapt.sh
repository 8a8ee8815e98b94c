#!/usr/bin/env bash
# What Gradle's Android plugin does for this app, run by mvn before compiling: unpacks the AARs
# that Maven copied to target/aar, puts their classes in target/classes, links all resources with
# Debian's aapt into target/app.apk (assets included) and writes the libraries' R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aars r assets && mkdir -p aars r assets classes/com/android/tools
res=() packages=
for aar in aar/*.aar; do
  dir=aars/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d classes; done
  if [ -d $dir/res ]; then
    # aapt v1 takes no <id name="x"/> tag, and the framework it links against (API 29) has no
    # android:lStar: an own attribute keeps the R field ColorStateListItem_android_lStar.
    sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' \
      $dir/res/values/values.xml 2>/dev/null || true
    res+=(-S $dir/res)
    packages+=:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
  fi
done
cp -r ../src/main/assets/. ../$cap/assets/. assets
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S ../$cap/res "${res[@]}" \
  -A assets -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r \
  --custom-package com.getcapacitor.android --extra-packages ${packages#:}
echo "android_resource_apk=$PWD/app.apk" > classes/com/android/tools/test_config.properties
