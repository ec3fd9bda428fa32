#!/usr/bin/env bash
# Makes every R class and the resource table with Debian's aapt, and puts the classes of each AAR
# on the class path: the support library's in target/classes, androidx.test's (Robolectric's) in
# target/test-classes. Run by the build (exec-maven-plugin, generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for a in $(find $t/aars -name '*.aar' | sort); do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$d" >/dev/null 2>&1 || true
  m=$d/AndroidManifest.xml
  case "$d" in
    $t/aars/androidx/*) out=$t/test-classes ;;
    *) out=$t/classes
       [ -d "$d/res" ] && res+=(-S "$d/res")
       [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)") ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.drarania.mobilarian
P
