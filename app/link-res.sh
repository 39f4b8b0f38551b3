#!/usr/bin/env bash
# Links the app's res and every AAR's res into the resource package that Robolectric loads, and
# writes the R classes of the library packages. Usage: link-res.sh SRC_MAIN AARS_DIR TARGET_DIR
set -euo pipefail
main=$1; aars=$2; out=$3
rm -rf "$out/res-libs" "$out/generated-sources/r"
mkdir -p "$out/res-libs" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$out/res-libs/$n"
  # Debian's aapt knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
  find "$out/res-libs/$n" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$out/res-libs/$n")
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/generated-sources/r"
# The app's own R is the committed R.java.
rm "$out/generated-sources/r/com/prirelia/app/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$out/resources.ap_" "$main/AndroidManifest.xml" \
  > "$out/test-classes/com/android/tools/test_config.properties"
