#!/bin/bash
# Generates R.java for the app package and every AAR package, the resource apk that Robolectric
# loads, and BuildConfig, as an Android build would.
set -euo pipefail
cd "${1:-.}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OUT_R=target/generated-sources/r
APK=target/resources.ap_
rm -rf "$OUT_R" && mkdir -p "$OUT_R"
# aapt v1 does not know the <id name=".."/> shorthand of newer AARs, and Debian's framework
# resources (API 29) lack android:lStar (API 31): color state lists keep their alpha without it.
find target/aar -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>##g' -e 's#\s+android:lStar="[^"]*"##g'
res_args=()
pkgs=()
for d in target/aar/*/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$OUT_R" -F "$APK" --extra-packages "$extra"
app_pkg=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$APK
android_custom_package=$app_pkg
EOP
# BuildConfig of a release build: the realtime socket then speaks wss only, as the stand-in does.
version=$(grep -o 'android:versionName="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)
mkdir -p "$OUT_R/${app_pkg//.//}"
cat > "$OUT_R/${app_pkg//.//}/BuildConfig.java" <<EOJ
package $app_pkg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$app_pkg";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "$version";
}
EOJ
