#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: the support library's classes go to
# target/classes and androidx.test:monitor's to target/aar-classes/test, for the class paths.
# Then Debian's aapt makes R, the library R classes and the resource package (.ap_) from the
# app's res and the AARs' res, and Robolectric's test_config.properties points at them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-classes/test/com/android/tools" "$target/generated-sources/r"
res=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$name" in
        androidx.test.*) classes="$target/aar-classes/test" ;;
        *) classes="$target/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    case "$name" in
        *.appcompat-v7-*|*.recyclerview-v7-*|*.support-compat-*|*.coordinatorlayout-*|*.support-media-compat-*)
            res+=(-S "$dir/res") ;;
    esac
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
cat > "$target/aar-classes/test/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.selririx.ringtonesmobilelegends
PROPS
