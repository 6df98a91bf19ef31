#!/bin/bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources).
# Maven puts no AAR on a class path: maven-dependency-plugin has copied each AAR to target/aar
# (test-only ones to target/aar-test). This script unpacks them, puts the contents of their
# classes.jar into target/classes (target/test-classes), and runs aapt once over the app's
# manifest, res/ and assets with every AAR's res/, which makes R.java for the app package and for
# each library package, and the resource apk that the Robolectric tests load.
# Usage: android-resources.sh <basedir> <target dir> <aapt> <framework-res.apk>
set -e
basedir=$1
target=$2
aapt=$3
framework=$4

# unpack <aar dir> <classes dir>: each x.aar into the folder x/, its classes into <classes dir>
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar")
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

args=()
packages=()
for dir in "$target"/aar/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# The app's res/ comes last: aapt numbers the libraries' resources first, so the app's own
# attributes get their ids in the order attrs.xml declares them, which the styleables that the
# views read by raw index rely on.
args+=(-S "$basedir/src/main/res")
if [ ${#packages[@]} -gt 0 ]; then
    args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
if [ -d "$basedir/src/main/assets" ]; then
    args+=(-A "$basedir/src/main/assets")
fi

mkdir -p "$target/generated-sources/r"
"$aapt" package -f -m --auto-add-overlay -M "$basedir/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
