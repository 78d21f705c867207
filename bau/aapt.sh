#!/usr/bin/env bash
# Entpackt die AAR, die Maven nach target/aar kopiert hat, und bindet mit Debians aapt die
# Ressourcen der App, Capacitors (Ordner im ersten Argument) und der AAR zu einem Paket.
# Schreibt dazu die R-Klassen Capacitors und der Bibliotheken und die Angaben, mit denen
# Robolectric Manifest und Ressourcenpaket findet.
set -euo pipefail
capacitor=$1
ziel=target
rm -rf $ziel/aar-inhalt $ziel/assets $ziel/generated-sources/r
mkdir -p $ziel/aar-inhalt $ziel/classes $ziel/assets $ziel/generated-sources/r $ziel/test-classes/com/android/tools
quellen=(-S src/main/res -S "$capacitor/res")
pakete=()
for aar in $ziel/aar/*.aar; do
    ordner=$ziel/aar-inhalt/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$ordner"
    if [ -f "$ordner/classes.jar" ]; then
        unzip -qo "$ordner/classes.jar" -d $ziel/classes
    fi
    pakete+=("$(grep -o 'package="[^"]*"' "$ordner/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$ordner/res" ]; then
        # aapt1 kennt weder API-31-Attribute noch <id name="…"/> in values.
        rm -rf "$ordner"/res/*-v31
        find "$ordner/res" -path '*/values*/*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        quellen+=(-S "$ordner/res")
    fi
done
cp -r "$capacitor/assets/." src/main/assets/. $ziel/assets/
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${quellen[@]}" \
    -A $ziel/assets \
    -J $ziel/generated-sources/r \
    -F $ziel/ressourcen.apk \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${pakete[*]}")"
cat > $ziel/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$ziel/ressourcen.apk
android_custom_package=de.tordenia.bengsch.chef
EOF
