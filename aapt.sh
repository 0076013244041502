#!/bin/sh
# Run by Maven before the Kotlin compile: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes in target/aar-classes, and has aapt make R for the app and for
# each library with resources, and the resource apk that Robolectric reads.
set -e
cd target
rm -rf aar aar-classes generated-sources/r
mkdir -p aar aar-classes generated-sources/r
res= packages=
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d aar-classes; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J generated-sources/r -F resources.ap_
