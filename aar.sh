#!/bin/sh
# Puts the classes of the AAR dependencies on the class path and builds R and the resource package with aapt.
set -e
t=${1:-target}
rm -rf $t/generated-sources/r
mkdir -p $t/classes $t/generated-sources/r
res=""; pkgs=""
for a in $t/aar/*.aar; do
  n=$(basename $a .aar)
  rm -rf $t/aar-x/$n; mkdir -p $t/aar-x/$n
  (cd $t/aar-x/$n && unzip -qo ../../aar/$n.aar)
  unzip -qo -d $t/classes $t/aar-x/$n/classes.jar -x 'META-INF/*' 2>/dev/null || true
  [ -d $t/aar-x/$n/res ] && res="$res -S $t/aar-x/$n/res"
  pkg=$(grep -o 'package="[^"]*"' $t/aar-x/$n/AndroidManifest.xml | cut -d'"' -f2)
  # the project holds android/support/v7/recyclerview/R.java itself
  [ "$pkg" = android.support.v7.recyclerview ] || pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "${pkgs#:}" -F $t/resources.ap_
