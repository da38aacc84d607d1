#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that dependency:copy-dependencies put in
# target/aar (their classes into target/classes), then builds the resource apk with Debian's aapt,
# writes an R class for each library package, and tells Robolectric where the apk, manifest and
# assets are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt1 reads aapt2's <id name="…"/> only as <item type="id" name="…"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$target/assets" \
  -F "$target/resources.apk" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.beldeto.staff
PROPS
