#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and links
# the app's, Capacitor's and the AARs' resources with aapt into target/resources.apk and R classes.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")"
target=target
rm -rf $target/aars $target/generated-sources/r $target/assets
mkdir -p $target/aars $target/classes $target/generated-sources/r $target/test-classes/com/android/tools
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $target/aar/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
  [ -f "$dir/classes.jar" ] && (cd $target/classes && jar xf "$OLDPWD/$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads ids only in the <item type="id"> form.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
mkdir -p $target/assets && cp -r src/main/assets/. "$capacitor/assets/." $target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $target/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $target/generated-sources/r -F $target/resources.apk --extra-packages "$packages"
# src/main/java holds the app's own R, with its ids fixed by res/values/public.xml.
rm $target/generated-sources/r/com/norlevia/quotation/R.java
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
PROPERTIES
