#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and packages the app's, Capacitor's and the AARs' resources
# and assets with Debian's aapt into one resource apk, writing R.java for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/test-aar-classes"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-aar-classes"

res_dirs=(-S src/main/res -S "$CAP/res")
packages=""
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"

unpack() {  # $1 = aar, $2 = folder its classes go to
    local name d pkg j
    name=$(basename "$1" .aar)
    d="$T/aar/$name"
    mkdir -p "$d"
    unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' > /dev/null 2>&1
    done
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
    if [ -d "$d/res" ]; then
        # aapt1 (API 29) knows neither <id name=".."/> nor android:lStar (API 31): the lStar
        # attribute becomes a local one with the same R field name.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_dirs+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
}

for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-aar-classes"
done

# The app keeps its committed R.java: aapt writes R only for the library packages.
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_dirs[@]}" -A "$T/assets" \
    -J "$T/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
    -F "$T/app-res.apk"
