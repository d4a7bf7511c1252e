#!/usr/bin/env bash
# Unpacks the support-library AARs (their classes go on the class path, their
# resources into aapt) and the AARs in target/class-aars (their classes only), and
# has aapt make R from src/main/res.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  case "$name" in monitor|espresso-idling-resource) out="$T/test-aar-classes";; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs of which only the classes are used (pom.xml's copy-class-aars): no resources into aapt
for aar in "$T"/class-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$T/classes"
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
[ -n "$extra" ] && extra="$extra:"
extra="${extra}com.garrobex.concierge:com.garrobex.profile:com.garrobex.widget.tags"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
