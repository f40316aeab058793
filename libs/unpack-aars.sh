#!/usr/bin/env bash
# Unzips the AARs that the dependency plugin copied: their classes into target/classes (tests'
# AARs into target/test-aar-classes), their res/ and manifest into target/aar-res/<name>/ for aapt.
set -euo pipefail
cd "$(dirname "$0")/target"

unpack() {
    local classes=$2 aar name
    mkdir -p "$classes"
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        rm -rf "aar-res/$name"
        mkdir -p "aar-res/$name"
        # unzip exits 11 when a pattern matches nothing (an AAR without res/).
        unzip -qq -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "aar-res/$name" 2>/dev/null || [ $? -eq 11 ]
        if [ -f "aar-res/$name/classes.jar" ]; then
            unzip -qq -o "aar-res/$name/classes.jar" -d "$classes"
            rm "aar-res/$name/classes.jar"
        fi
    done
}

unpack aars classes
unpack test-aars test-aar-classes

# aapt 10 reads <item type="id" .../> but stops on the newer <id name="..."/> form.
find aar-res -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
