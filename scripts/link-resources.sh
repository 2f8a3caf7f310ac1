#!/bin/bash
# Puts each unpacked AAR's classes on the class path, links the app's and the AARs' resources with
# Debian's aapt (making R for the app, each AAR and each module package) and writes the
# test_config.properties through which Robolectric finds them.
# Usage: link-resources.sh <target dir> <extra R packages, ':'-joined>
set -e
target=$1; extra=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"
res_args=()
for f in "$target"/aar/*.aar; do d=${f%.aar}; [ -d "$d" ] || unzip -qo "$f" -d "$d"; done
for aar in "$target"/aar/*/; do
  # A library built before AndroidX (material-dialogs 0.9) names android.support classes: give it the
  # AndroidX names, once per unpacked copy.
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.jetified" ] && unzip -p "$aar/classes.jar" | grep -qa 'android/support/'; then
    java -cp "$target/tools/asm.jar:$target/tools/asm-commons.jar" "$base/scripts/Jetify.java" "$aar"
    touch "$aar/.jetified"
  fi
  [ -f "$aar/classes.jar" ] && [ "$(basename "$aar")" != monitor ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$aar/res" ]; then
    # aapt 1 does not read the <id name="x"/> shorthand.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  fi
done
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=uk.co.o2.android.mynetwork
PROPS
