#!/usr/bin/env bash
# Puts the support-library AARs (copied by Maven to target/aar) on Maven's class paths and makes R
# with Debian's aapt from src/main/res and the AARs' res, linked against the framework's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
pkgs=()
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for aar in $(find $t/aar -name '*.aar' | sort); do
  d=$t/aar-unpacked/${aar#$t/aar/}
  d=${d%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  case "$aar" in
    */androidx/test/*) out=$t/test-classes ;;
    *) out=$t/classes
       [ -d "$d/res" ] && res+=(-S "$d/res")
       [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)") ;;
  esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
