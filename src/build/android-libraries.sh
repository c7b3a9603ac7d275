#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied (AARs, apklib), puts their classes into target/classes
# and generates R for the app and for every library with resources, with Debian's aapt.
# Arguments: the folder of the copied libraries, the build folder, the framework resources apk.
set -euo pipefail
aar=$1 out=$2 framework=$3
mkdir -p "$out/classes" "$out/generated-sources/r"
res=() pkgs=()
for f in "$aar"/*.aar "$aar"/*.apklib; do
  d=${f%.*}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Of the ViewPagerIndicator apklib's sources, the app uses the title indicator: only it and its interface are compiled.
vpi="$out/generated-sources/viewpagerindicator/com/viewpagerindicator"
mkdir -p "$vpi"
cp "$aar/com.viewpagerindicator.library/src/com/viewpagerindicator/"{TitlePageIndicator,PageIndicator}.java "$vpi/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_"
# AARs that only the tests use (Robolectric's androidx.test parts) go onto the test class path.
mkdir -p "$out/test-classes"
for f in "$out"/test-aar/*.aar; do
  [ -e "$f" ] || continue
  d=${f%.*}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/test-classes" -x 'META-INF/*' || [ $? = 11 ]; fi
done
