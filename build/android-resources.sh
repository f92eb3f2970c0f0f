#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml), from the project folder.
# Puts the classes of each AAR dependency on the class path (target/classes for compile scope,
# target/test-classes for test scope) and runs Debian's aapt over src/main/res, the AARs' res
# folders and src/main/assets: it writes R.java into target/generated-sources/r and the
# resources apk target/resources.ap_ that Robolectric reads.
set -euo pipefail
framework_res="$1"
target=target

unpack() { # $1: folder of .aar files, $2: classes folder, $3: folder of AARs to skip
    local aar name dir
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ -n "${3:-}" ] && [ -e "$3/$name.aar" ] && continue
        dir="$target/aar/unpacked/$name"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # An umbrella AAR's jar holds no classes; unzip then says 11, "nothing matched".
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
        done
    done
    return 0
}

unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes" "$target/aar/main"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework_res" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    "${res_args[@]}" \
    -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
