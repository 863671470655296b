#!/usr/bin/env bash
# Resource step of the Maven build: unzips the AARs that Maven copied to target/deps, puts their
# classes on the class path, and runs Debian's aapt over the app's, the stand-ins' and the AARs'
# resources. aapt writes R for the manifest package and for each package in $3, and the resource
# package that Robolectric loads (target/app.ap_).
set -euo pipefail
target=$1 framework=$2 packages=$3
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
res=()
for kind in main test; do
    for aar in "$target/deps/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aars/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            # Test AARs' classes.jar goes on surefire's class path as it is (pom.xml).
            [ "$kind" = main ] && [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        fi
        [ "$kind" = main ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$base/stubs/res" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$packages" -F "$target/app.ap_"
