#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# target/aars, puts their classes on the class paths, makes the libraries' R classes with aapt and
# copies the sources that compile (src/main/java less build/pending.txt and build/left-out.txt).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/src-main" "$T/res-overlay"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1: aars folder, $2: classes folder
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    # the test folder holds the main AARs too
    [ "$1" = "$T/aars/test" ] && [ -d "$T/aars/main/$(basename "$(dirname "$aar")")" ] && continue
    local name dir
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # exit 11: a jar with nothing but META-INF
      [ -e "$jar" ] && { unzip -qqo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
      # Kotlin finds top-level functions (dp, Color(Long), remember, ...) through the .kotlin_module
      # files; exit 11: a jar without one.
      [ -e "$jar" ] && { unzip -qqo "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
    done
    echo "$dir" >> "$T/aar/$(basename "$1").list"
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

# aapt v1 and the API-29 framework: rewrite what they can't read in the libraries' resources.
res_args=(-S src/main/res)
packages=()
while read -r dir; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-6]\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$pkg" = androidx.recyclerview ] || packages+=("$pkg")
  fi
done < "$T/aar/main.list"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The given R classes stay.
rm -f "$T/generated-sources/r/pt/liga/iptv/R.java" "$T/generated-sources/r/androidx/recyclerview/R.java"
# androidx.core's ColorStateList inflater reads the attribute that was dropped above.
sed -i -E 's/^(\s*public static final int )ColorStateListItem_lStar( ?= ?.*;)$/&\n\1ColorStateListItem_android_lStar\2/' \
  "$T/generated-sources/r/androidx/core/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=pt.liga.iptv
EOF

# The sources that compile.
mkdir -p "$T/src-main"
cp -r src/main/java/. "$T/src-main/"
cat build/pending.txt build/left-out.txt 2>/dev/null | sed -e 's/#.*//' -e 's/[[:space:]]*$//' | grep -v '^$' |
  while read -r f; do rm -f "$T/src-main/$f"; done
