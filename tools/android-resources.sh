#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by maven-antrun-plugin in generate-sources):
# unpack the AARs onto the class paths, merge the manifests, link the resources with Debian's aapt
# into R and a resource package, tell Robolectric where they are, and relocate the
# kotlin-android-extensions compiler plugin for kotlin-maven-plugin's compiler.
set -euo pipefail
B=$1 PKG=$2 TOOLS_CP=$3
ROOT=$(cd "$(dirname "$0")/.." && pwd)
A=$B/aars
mkdir -p "$A" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/android"

unpack() { # list-file, classes dir
    tr ':' '\n' < "$1" | while read -r aar; do
        [ -n "$aar" ] || continue
        d=$A/$(basename "$aar" .aar)
        if [ -f "$d/.unpacked" ]; then continue; fi
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*.kotlin_module' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
        done
        touch "$d/.unpacked"
    done
}
unpack "$B/android/aars.txt" "$B/classes"
unpack "$B/android/test-aars.txt" "$B/test-classes"

# aapt 1 reads no <id name="x"/> in values
sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$A"/*/res/values*/*.xml 2>/dev/null || true

LIBS=() RES=() PKGS=()
while read -r aar; do
    d=$A/$(basename "$aar" .aar)
    [ -f "$d/AndroidManifest.xml" ] && LIBS+=("$d/AndroidManifest.xml")
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done < <(tr ':' '\n' < "$B/android/aars.txt" | grep .)

java -cp "$TOOLS_CP" com.android.manifmerger.Merger --main "$ROOT/src/main/AndroidManifest.xml" \
    --libs "$(IFS=:; echo "${LIBS[*]}")" --property MIN_SDK_VERSION=21 --property TARGET_SDK_VERSION=34 \
    --placeholder applicationId="$PKG" --remove-tools-declarations --out "$B/android/AndroidManifest.xml" >/dev/null

aapt package -f -m --auto-add-overlay -M "$B/android/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$ROOT/src/main/res" "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$B/generated-sources/r" -F "$B/android/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/android/AndroidManifest.xml
android_resource_apk=$B/android/resources.ap_
android_custom_package=$PKG
PROPS

X=$B/android/android-extensions.jar
if [ ! -f "$X" ]; then
    echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$B/android/jarjar.rules"
    java -cp "$TOOLS_CP" org.pantsbuild.jarjar.Main process "$B/android/jarjar.rules" \
        "$B"/android/kotlin-android-extensions-*.jar "$X"
fi
