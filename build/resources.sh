#!/usr/bin/env bash
# Android resource step of the Maven build: unpacks the AARs and their classes into the class output, runs Debian's aapt over
# the app's and the AARs' resources (R classes + the resource apk Robolectric reads), and writes BuildConfig.
set -euo pipefail
T=$1 FRAMEWORK=$2 AES_KEY=$3 VERSION_NAME=$4 VERSION_CODE=$5
GEN=$T/generated-sources/android
mkdir -p "$T/classes" "$T/aars" "$T/aar-res" "$GEN/com/belvetec/ang" "$T/generated-test-resources/com/android/tools"
res_args=(-S src/main/res) pkgs=()
for file in "$T"/aar-files/*.aar; do
  name=$(basename "$file" .aar) aar=$T/aars/$(basename "$file" .aar)
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ] && [ ! -f "$T/aar-res/$name.unpacked" ]; then
    unzip -qo "$aar/classes.jar" -d "$T/classes"
    touch "$T/aar-res/$name.unpacked"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    if [ ! -d "$T/aar-res/$name" ]; then
      cp -r "$aar/res" "$T/aar-res/$name"
      # aapt 1 reads neither <id name=".."/> nor the android:lStar attribute of newer AARs
      find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    res_args+=(-S "$T/aar-res/$name")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$GEN/com/belvetec/ang/BuildConfig.java" <<JAVA
package com.belvetec.ang;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.belvetec.ang";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
  public static final String AES_KEY = "$AES_KEY";
}
JAVA
top=$(pwd)
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.belvetec.ang
PROPS
