#!/usr/bin/env bash
# Android build step of the Maven build (generate-sources): unpacks the support library's AARs,
# whose classes join the app's own as in an APK, and the test AARs' classes into the test
# classes; aapt compiles res/ with appcompat-v7's res and the assets into R.java and a resource
# package, which Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"

unpack() { # $1: folder of AARs under target/aars, $2: where their classes go
    mkdir -p "$2"
    for aar in "$target/aars/$1"/*.aar; do
        dir="${aar%.aar}"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$2"
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$target"/aars/main/appcompat-v7-*/res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# src/main/java holds Manifest.java, which aapt also makes from the manifest's permission
rm -f "$target/generated-sources/r/ir/selmeria/carcontrol/Manifest.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ir.selmeria.carcontrol
PROPERTIES
