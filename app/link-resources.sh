#!/usr/bin/env bash
# Links src/main/res with the AARs' res/ (unpacked by libs) through Debian's aapt: R.java for the
# app and for every library package, and target/resources.ap_ for Robolectric.
# Usage: link-resources.sh path/to/framework-res.apk
set -euo pipefail
cd "$(dirname "$0")"

args=(-S ../src/main/res)
packages=()
for lib in ../libs/target/aar-res/*/; do
    [ -d "$lib/res" ] && args+=(-S "$lib/res")
    packages+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${args[@]}" -I "$1" \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
