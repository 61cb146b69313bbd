#!/usr/bin/env bash
# Maven build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts
# their classes on the class paths, runs aapt for R and the resource package, and writes the
# config through which Robolectric finds the manifest and the resources.
# Usage: build/android-prepare.sh TARGET_DIR FRAMEWORK_RES_APK   (run from the project folder)
set -euo pipefail
target=$1
framework=$2
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for kind in main test; do
    dest=$target/classes
    [ "$kind" = test ] && dest=$target/test-aar-classes
    for aar in "$target"/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
        done
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norbelia.boc
PROPS
