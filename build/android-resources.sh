#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, runs Debian's aapt v1 over the app's and the libraries'
# resources (making R and the resources .ap_ that Robolectric reads), puts the libraries' classes
# on the class path and writes Robolectric's test_config.properties. Called by pom.xml.
set -euo pipefail
target="$1"
base="$(pwd)"
aars="$target/aars"
unpacked="$target/aar-unpacked"
rdir="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$rdir" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/device/data/data/offline.study.bible/databases"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$unpacked/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 cannot read a few newer forms that the libraries' resources use.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} + 2>/dev/null || true
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    # unzip exits 11 for a jar that holds nothing but META-INF.
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    if ls -d "$dir"/res/values* >/dev/null 2>&1; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" -0 db \
  -J "$rdir" -F "$target/resources.ap_" \
  --custom-package offline.study.bible --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=offline.study.bible
PROPS
