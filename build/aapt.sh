#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
# resources (rewritten so that Debian's aapt reads them) go with the app's to aapt, which writes R for
# the app and every library, and the resource package that Robolectric loads (test_config.properties).
set -euo pipefail
T=$PWD/target; A=$T/aar; G=$T/generated-sources/r
rm -rf "$A" "$G"; mkdir -p "$A" "$G" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=(); res=()
for f in "$T"/aars/*.aar; do
  d=$A/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g;
    s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -J "$G" -F "$T/res.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lvcompass
PROPS
