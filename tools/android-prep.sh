#!/bin/bash
# Build step run by Maven (generate-sources): unpacks each AAR's classes onto the class path,
# generates R with Debian's aapt from the app's and the AARs' resources, and writes the
# test_config.properties through which Robolectric finds the manifest, resources and assets.
set -eu
T="${1:-target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -f "$dir/.done" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d "$T/classes"
    done
    # forms that this aapt rejects: <id name>, lStar, aapt2's <macro>, format on android: attrs,
    # and folders for API 30 on, past the framework that aapt links against
    rm -rf "$dir"/res/*-v3[0-9]
    [ ! -d "$dir/res" ] || python3 - "$dir/res" <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text(encoding='utf-8')))
for f in files:
    s = t = f.read_text(encoding='utf-8')
    s = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'[^\n]*<attr name="lStar"[^\n]*\n', '', s)
    s = re.sub(r'\s*android:lStar="[^"]*"', '', s)
    if 'name="ColorStateListItem"' in s:
        s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>').replace('<resources>', '<resources>\n    <attr name="android_lStar" format="float"/>', 1)
    s = re.sub(r'[^\n]*android:lStar[^\n]*\n', '', s)
    s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
    s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', s)
    if f.parent.name.startswith('layout'):
        s = s.replace('"@id/', '"@+id/')
    if s != t:
        f.write_text(s, encoding='utf-8')
PY
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  if [ -f "$T/aar/main/$(basename "$aar")" ]; then continue; fi
  dir="$T/aar-x/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$T/test-classes"
done
mkdir -p src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/app.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd "$T" && pwd)/app.ap_
android_custom_package=com.quaridor.suteyoil
EOF
