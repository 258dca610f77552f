#!/bin/bash
# Run by exec-maven-plugin (generate-sources), after maven-dependency-plugin copied every AAR
# into target/aar (compile/runtime scope) and target/aar-test (test scope only). It
# 1. puts each AAR's classes.jar (+ libs/*.jar) on the class path: target/classes, target/test-classes
# 2. runs aapt: R.java for com.lorbenex and for every AAR's package, and the binary resource APK
# 3. writes com/android/tools/test_config.properties, which tells Robolectric where they are
#    (Robolectric 4.18.1 reads only android_resource_apk, android_merged_manifest, android_custom_package;
#    assets travel inside the resource APK: aapt -A)
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
res=(-S src/main/res) pkgs=()
unpack() { # $1: folder of .aar files, $2: class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    [ "$1" = "$T/aar" ] || continue
    if [ -d "$d/res" ]; then
      # aapt2 writes ids as <id name="x"/>, which aapt (v1) reads only as <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"
# Debian's framework-res.apk is API 29; androidx.core >= 1.7 declares android:lStar (API 31).
# A stub "android" package holds just that attr, at its real id (android.R.attr.lStar in android-all 35).
S=$T/android-stub; mkdir -p "$S/res/values"
echo '<manifest package="android"/>' > "$S/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$S/res/values/attrs.xml"
aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$S.apk"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$S.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorbenex
PROPS
