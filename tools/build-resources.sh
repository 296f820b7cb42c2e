#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support libraries' AARs that
# copy-dependencies put in target/aar, puts their classes.jar contents on the class path
# (target/classes), and has Debian's aapt make R for the app and the libraries' packages and the
# resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../$(basename "$aar")")
        [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "../aar/$(basename "$dir")/classes.jar" && rm -rf META-INF)
    fi
done
res=()
for lib in appcompat-v7 support-compat support-media-compat coordinatorlayout recyclerview-v7; do
    res+=(-S "$target/aar/com.android.support.$lib/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.recyclerview
