#!/bin/bash
# Maven's generate-sources step: puts each AAR's classes on the class paths (test-only AARs on the
# test one), then makes R and the resource apk with aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res && mkdir -p $t/aar-res $t/gen $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar-res/$name
  case $name in *ui-test*|androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
  fi
done
# aapt 1 with API 29's framework knows neither <id name="x"/> nor android:lStar (API 31).
find $t/aar-res -path '*/res/*' -name '*.xml' -exec sed -i -E 's/<id name=("[^"]*") *\/>/<item type="id" name=\1\/>/g; /"android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --custom-package com.example.tgchat \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.tgchat\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
