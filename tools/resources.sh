#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts the AndroidX AARs' classes on the class path,
# links the app's resources with the AARs' through Debian's aapt, checks the handwritten R.java
# against aapt's ids and tells Robolectric where the linked resources are.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

# Unpacks every AAR of folder $1; the classes (with META-INF/*.kotlin_module) go to $2.
unpack() {
    for aar in "$t/aars/$1"/*.aar; do
        d="$t/aar/$1/$(basename "$aar" .aar)"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        unzip -qo "$d/classes.jar" -d "$2"
        for jar in "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

res=()
packages=()
for d in "$t"/aar/main/*; do
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither aapt2's <id name=".."/> nor attrs newer than framework-res (API 29).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

# aapt links against API 29, which has no mediaProcessing service type: only its copy loses it.
sed 's/|mediaProcessing//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r"

# Every id of the handwritten R.java must be aapt's; aapt's own app R is then dropped.
ids() {
    awk '/ class [A-Za-z_]+ /{ c = $0; sub(/.* class /, "", c); sub(/[ {].*/, "", c) }
         /int [A-Za-z_0-9]+ *= *0x/{ f = $0; sub(/.*int /, "", f); gsub(/[ ;]/, "", f); print c "." f }' "$1" | sort
}
generated="$t/generated-sources/r/ru/brirodor/app/R.java"
differ=$(comm -23 <(ids src/main/java/ru/brirodor/app/R.java) <(ids "$generated"))
if [ -n "$differ" ]; then
    echo "R.java does not match aapt's ids: $differ" >&2
    exit 1
fi
rm "$generated"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
