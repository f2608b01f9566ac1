#!/usr/bin/env bash
# Android build step that Maven lacks: puts the AARs' classes where kotlinc and the tests see them,
# makes the R classes of the app and its libraries and the resources apk with Debian's aapt, and
# writes the test config that tells Robolectric where they are.
set -euo pipefail
target=$1; base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; res=$target/lib-res; gen=$target/generated-sources/r
rm -rf "$res" "$gen"; mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
packages=(); sources=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name/
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml 2>/dev/null || true)
  # Kotlin finds top-level functions through META-INF/*.kotlin_module, which stay.
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.version' 2>/dev/null || [ $? = 11 ])
  done
  [ -s "$dir/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # Leave out qualifiers past v29.
  mkdir -p "$res/$name"
  for sub in "$dir"res/*/; do
    [ -d "$sub" ] || continue
    q=$(basename "$sub"); v=$(echo "$q" | sed -n 's/.*-v\([0-9]*\).*/\1/p')
    [ -n "$v" ] && [ "$v" -gt 29 ] && continue
    mkdir -p "$res/$name/$q"
    cp -R "$sub." "$res/$name/$q/"
  done
  # aapt knows Android 10: drop the uses of newer framework attributes, and ids in their short form.
  sed -i -E '/<attr name="android:(lStar|fontVariationSettings|ttcIndex)"\/>/d; s/<id name=/<item type="id" name=/g' \
    "$res/$name"/values*/*.xml 2>/dev/null || true
  sources+=(-S "$res/$name")
done
extra=$(IFS=:; echo "${packages[*]}")
[ -d "$base/src/main/res" ] && sources=(-S "$base/src/main/res" "${sources[@]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$base/src/main/AndroidManifest.xml" \
  "${sources[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fr.welvanix.cachette
PROPS
