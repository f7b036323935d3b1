#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aar-files, target/test-aar-files), puts their classes
# on the class paths (target/classes, target/test-classes), makes R.java for the app and for every
# AAR that has resources and the resource apk with aapt, then tells Robolectric where the
# manifest, resources and assets are.
# Called by Maven (pom.xml, generate-sources) with the build directory as its argument.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() {  # unpack <aar files dir> <classes dir>
    local aar dir jar
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aars/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
        done
    done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/test-aar-files" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

res_args=()
packages=()
for aar in "$target"/aars/*/; do
    [ -d "$aar/res" ] || continue
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$root/src/main/assets" \
    -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.dratalia.ebike
EOF
