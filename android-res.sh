#!/usr/bin/env bash
# Called by pom.xml: puts each AAR's classes on the class paths and links the resources with Debian's aapt
# (braga.cobrador.R, an R for each AAR package, the resource APK and Robolectric's test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
stamp=$T/android-res.stamp
if [ -f "$stamp" ] && [ -z "$(find android-res.sh src/main/res src/main/AndroidManifest.xml "$T/aars" "$T/test-aars" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
S=(-S src/main/res)
pkgs=()
for a in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/classes; case $a in "$T"/test-aars/*) out=$T/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # Two forms newer than this aapt: <id name="x"/> and androidx.core's android:lStar (API 31).
    r=$d/res
    find "$r" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    S+=(-S "$r")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# androidx.core still reads ColorStateListItem_android_lStar: point it at its own lStar attribute.
sed -i 's/^\(\s*public static final int \)ColorStateListItem_lStar\(\s*=\s*[0-9]*;\)/&\n\1ColorStateListItem_android_lStar\2/' \
  "$T/generated-sources/r/androidx/core/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=braga.cobrador
P
touch "$stamp"
