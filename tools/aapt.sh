#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies, puts their classes on the class path and generates
# every R class of the app with Debian's aapt. Run by Maven (generate-sources) with the target dir.
set -euo pipefail
root=$(pwd)
target=$1
packages="com.valrenex.gps.library:com.valrenex.tokknox:com.valrenex.tokknox.coreui:com.valrenex.tokknox.gallery"
packages="$packages:com.valrenex.tokknox.google:com.valrenex.firsttouch.alerts:com.valrenex.firsttouch.calendar"
packages="$packages:com.valrenex.firsttouch.contacts:com.valrenex.firsttouch.messaging:com.valrenex.firsttouch.registration"
res=(-S src/main/res)
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(manifest_package "$dir/AndroidManifest.xml")"
  fi
done
for apklib in "$target"/aars/*.apklib; do
  dir="$target/apklib"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$apklib" -d "$dir"
  # Its private hasDividerBeforeChildAt clashes with the protected one of today's LinearLayout.
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$dir/src/com/viewpagerindicator/IcsLinearLayout.java"
  res+=(-S "$dir/res")
  packages="$packages:$(manifest_package "$dir/AndroidManifest.xml")"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.valrenex.gps
android_merged_assets=$root/src/main/assets
PROPS
