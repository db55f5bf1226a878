#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes where compile and tests see them, compiles all resources with
# Debian's aapt into target/resources.apk and generates the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$GEN"

unpack() { # $1 = aar file, $2 = where its classes go
    local dir=$T/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
        if [ -d "$dir/res" ]; then # aapt v1 does not know aapt2's <id name=.../> form
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        fi
    fi
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
    done
    return 0
}

RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir=$T/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PACKAGES+=("$pkg")
    fi
done
for aar in "$T"/aars/test/*.aar; do
    unpack "$aar" "$T/test-classes"
done

# Platform attribute android:lStar (API 31) that core declares and this framework-res lacks.
LSTAR=$T/lstar
if [ ! -f "$LSTAR/lstar.apk" ]; then
    mkdir -p "$LSTAR/res/values"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$LSTAR/AndroidManifest.xml"
    cat > "$LSTAR/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
    aapt package -f -x -M "$LSTAR/AndroidManifest.xml" -S "$LSTAR/res" -I "$FRAMEWORK" -F "$LSTAR/lstar.apk" 2>&1 | { grep -v ResTable_typeSpec || true; }
fi

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -I "$LSTAR/lstar.apk" \
    -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.apk" 2>&1 | { grep -v -e ResTable_typeSpec -e 0x01010647 || true; }

# The app's own R and RecyclerView's R are given in src/main/java with their fixed ids.
rm -f "$GEN/ru/mivera/lama/TMS/R.java" "$GEN/androidx/recyclerview/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$T/resources.apk
android_custom_package=ru.mivera.lama.TMS
EOF
