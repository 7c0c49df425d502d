#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# runs aapt over the app's and the libraries' resources: R.java and target/resources.ap_.
set -e
base="$1"
target="${2:-$base/target}"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r"
resdirs=""
packages=""
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" ;;
            *) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
        esac
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs="$resdirs -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $resdirs \
    --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=by.jalteren.communal
PROPS
