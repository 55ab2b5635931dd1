#!/bin/sh
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the support-library AARs
# that maven-dependency-plugin copied (their classes into target/classes, or target/test-classes
# for test-only ones), then has aapt make R for the app and for each library with resources, and
# the resource APK (target/resources.ap_) that Robolectric loads.
# Arguments: the build directory, the framework-res.apk to link against.
set -e
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res="-S $base/src/main/res"
packages=""
for kind in main test; do
    out=classes
    [ "$kind" = test ] && out=test-classes
    for aar in "$target/aar/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        dir="$target/aar/$kind/$(basename "$aar" .aar)"
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            # exit code 1 is a warning only (an empty jar)
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$target/$out" || [ $? -eq 1 ]; }
        done
        if [ "$kind" = main ] && [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
            res="$res -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" $res \
    --extra-packages "${packages#:}" -J "$target/generated-sources/r" -F "$target/resources.ap_"
