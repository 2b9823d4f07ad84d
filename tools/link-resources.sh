#!/bin/bash
# Links the app's res with the res of its AAR libraries through Debian's aapt2, pinning the ids
# of the first commit's R.java files, and puts each AAR's classes.jar on the class path.
set -e
aars=$1; framework=$2; out=target; src=src/main/java
mkdir -p $out/classes $out/test-classes $out/flat $out/generated-sources/r
packages=
flats=
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  classes=$out/classes; case $name in monitor|espresso-idling-resource) classes=$out/test-classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in androidx.recyclerview|androidx.cardview|"") ;; *) packages="$packages:$pkg";; esac
  if [ -d "$dir/res" ]; then
    # API 29's framework lacks android:lStar and the resource folders of newer APIs: uses of lStar
    # are dropped, and its styleable entry becomes a plain attribute of the same field name
    rm -rf "$dir"/res/*-v3[0-9]*
    grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e 's/<attr name="android:lStar"/<attr name="android_lStar" format="float"/'
    # Debian's aapt2 predates <macro>: each @macro/ reference is replaced by the macro's value
    python3 - "$dir/res" <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
macros = {m.group(1): m.group(2) for f in files for m in macro.finditer(f.read_text())}
for f in files:
    text = f.read_text()
    if '<macro' in text or '@macro/' in text:
        text = macro.sub('', text)
        while '@macro/' in text:
            text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], text)
        f.write_text(text)
PY
    aapt2 compile --dir "$dir/res" -o $out/flat/$name.zip
    flats="$flats -R $out/flat/$name.zip"
  fi
done
aapt2 compile --dir src/main/res -o $out/flat/app.zip
# stable ids from the R.java files of the first commit
for r in $src/com/belravik/videopro/R.java $src/androidx/recyclerview/R.java $src/androidx/cardview/R.java; do
  awk '/static final class/ {type=$5} /public static int [A-Za-z_0-9]+ = / && type != "styleable" {
    name=$4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
    printf "com.belravik.videopro:%s/%s = 0x%08x\n", type, name, $6 }' $r
done | sort -u > $out/stable-ids.txt
aapt2 link -o $out/resources.apk -I "$framework" --manifest src/main/AndroidManifest.xml \
  --stable-ids $out/stable-ids.txt --auto-add-overlay $flats -R $out/flat/app.zip -A src/main/assets \
  --java $out/generated-sources/r --extra-packages "${packages#:}" --non-final-ids
rm -rf $out/generated-sources/r/com/belravik/videopro/R.java $out/generated-sources/r/androidx/recyclerview \
  $out/generated-sources/r/androidx/cardview
mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.belravik.videopro
PROPS
