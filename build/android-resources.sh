#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles src/main/res with aapt into R classes and the apk
# that Robolectric reads. Run by Maven (antrun) after copy-dependencies: $1 = target dir, $2 = framework-res.apk.
set -euo pipefail
target=$1 framework=$2
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
unpack() {  # aar, classes dir
  local aar=$1 dest=$2 dir=$work/$(basename "$1" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
  done
  true
}
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar")
  dir=$work/${name%.aar}
  case "$name" in com.android.support.*|android.arch.*) continue ;; esac  # classes only: their attrs clash with androidx
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
PROPS
