#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied to target/libs usable by Maven: their classes go
# into target/classes (test AARs: target/test-classes), and Debian's aapt links their resources with
# the app's into target/resources.ap_, writing R.java for the app and for each library. Robolectric
# finds the manifest and that resource apk through com/android/tools/test_config.properties.
set -euo pipefail
framework=$1
target=$PWD/target

unpack() { # libs/<set> into the given class folder
    mkdir -p "$2"
    for file in "$target/libs/$1"/*; do
        case $file in
            *.aar) dir=${file%.aar}; rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$file" -d "$dir"
                   jars=("$dir/classes.jar" "$dir"/libs/*.jar) ;;
            *.jar) jars=("$file") ;;
            *) continue ;;
        esac
        for jar in "${jars[@]}"; do
            [ -f "$jar" ] || continue
            # Without the kotlin_module files, Kotlin sees no library top-level function.
            unzip -qo "$jar" '*.class' 'META-INF/*.kotlin_module' -d "$2" || [ $? = 11 ]
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

resources=()
packages=()
for dir in "$target"/libs/main/*/; do
    if [ -d "$dir/res" ]; then
        # aapt 1 reads no <id name="x"/>, and its API 29 framework has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#<attr name="android:lStar"/>##g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
r=$target/generated-sources/r
rm -rf "$r"
mkdir -p "$r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -J "$r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# androidx.core still reads the dropped android:lStar: it gets the index of its own lStar.
grep -rl 'ColorStateListItem_lStar' "$r" | xargs sed -i -E \
    's/(int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/'

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.talvetec
PROPERTIES
