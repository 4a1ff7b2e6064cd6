#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path, packs the
# app's and the AARs' resources with Debian's aapt into the resource APK that Robolectric loads, and
# writes the R classes of the library packages. The checked-in R classes of com.telvelio and
# androidx.fragment are compiled instead of aapt's.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
src=$(dirname "$0")/../src/main
out=$target/aar/unpacked
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/aar-classes/test" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    unzip -qo "$aar" -d "$dir"
    # AARs that the app itself uses go beside its classes; those that only the tests bring, apart.
    classes=$target/aar-classes/test
    [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 refuses <id name="…"/>; <item type="id" name="…"/> is the same.
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m -J "$gen" -M "$src/AndroidManifest.xml" -S "$src/res" "${res[@]}" --auto-add-overlay \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
rm -f "$gen/com/telvelio/R.java" "$gen/androidx/fragment/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath "$src/AndroidManifest.xml")
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.telvelio
EOF
