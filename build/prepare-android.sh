#!/usr/bin/env bash
# Does for the Maven build what Android's own build tools would: the pom runs it in generate-sources,
# after copy-dependencies has put the AARs in target/aar/main and target/aar/test.
# - unpacks each AAR and puts its classes on the class path (target/classes, test AARs target/test-classes);
# - fetches org.apache.cordova.camera.ExifHelper from the npm package cordova-plugin-camera;
# - has Debian's aapt make every R class and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
res=()
pkgs=ai.solrera.facecapture
for scope in main test; do
  classes=$T/classes
  [ $scope = test ] && classes=$T/test-classes
  mkdir -p $classes
  for aar in $T/aar/$scope/*.aar; do
    dir=$T/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
    done
    [ $scope = test ] && continue
    if [ -d "$dir/res" ]; then
      # aapt1 takes an id only as <item type="id" .../>, not as aapt2's <id .../> tag
      { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
  done
done

exif=$T/generated-sources/exif/org/apache/cordova/camera
if [ ! -f $exif/ExifHelper.java ]; then
  mkdir -p $exif $T/npm
  (cd $T/npm && npm pack --silent cordova-plugin-camera@6.0.0 > /dev/null)
  tar -xzOf $T/npm/cordova-plugin-camera-6.0.0.tgz package/src/android/ExifHelper.java > $exif/ExifHelper.java
fi

mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
