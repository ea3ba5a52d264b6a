#!/usr/bin/env bash
# Build step run by Maven in generate-sources (pom.xml): Maven puts no AAR on a class path, so this
# unpacks each AndroidX AAR's classes into target/classes (test-only ones into target/test-classes),
# links the app's resources with the AARs' into one resource apk through Debian's aapt, generates
# the libraries' R classes with ids that match that apk, and writes the file through which
# Robolectric finds the manifest and the apk.
set -euo pipefail
base=${1:-$(pwd)}
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
    echo "Installing Debian's aapt and android-framework-res"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# Unpacks one AAR's classes.jar and libs/*.jar into $2, keeping META-INF/*.kotlin_module (Kotlin
# needs them for top-level functions) and leaving lint and inspector jars out.
unpack_classes() {
    local aar=$1 out=$2 dir=$target/aar/x/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$out"
    unzip -q -o "$aar" -x 'jni/*' 'lint.jar' 'inspector.jar' -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$out"
    done
    return 0
}

packages=()
res_args=()
for aar in "$target"/aar/main/*.aar; do
    unpack_classes "$aar" "$target/classes"
    dir=$target/aar/x/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt (v1) rejects <id name="x"/> and the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
done
for aar in "$target"/aar/all/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r" "$target/test-config/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -F "$target/resources.apk" -J "$target/generated-sources/r" --extra-packages "$extra"
# src/main/java/com/brarora/magic/R.java stays the app's only R, with its own fixed ids.
rm -f "$target/generated-sources/r/com/brarora/magic/R.java"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.brarora.magic
PROPS
