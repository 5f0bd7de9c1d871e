#!/bin/bash
# Unpacks the AARs that Maven resolved (their classes go to target/classes, or target/test-classes
# for test-only ones) and makes R and target/resources.ap_ from src/main/res and the AARs' res.
# Usage: aapt.sh <framework-res.apk>; run from the project folder by Maven in generate-sources.
set -euo pipefail
framework=$1
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
tr ':' '\n' < "$target/aars.txt" | sort -u > "$target/aars.list"
tr ':' '\n' < "$target/test-aars.txt" | sort -u | comm -23 - "$target/aars.list" > "$target/test-aars.list"

res=(-S src/main/res)
packages=()
unpack() { # <aar> <classes folder>
    local dir="$target/aar/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
}
while read -r aar; do [ -n "$aar" ] && unpack "$aar" "$target/classes"; done < "$target/aars.list"
while read -r aar; do [ -n "$aar" ] && unpack "$aar" "$target/test-classes"; done < "$target/test-aars.list"

aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml \
    -I "$framework" "${res[@]}" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
