#!/bin/bash
# Run by Maven at generate-sources: puts the classes of every AAR on the class path, makes R and
# the resource APK in one aapt run, and tells Robolectric where that APK is.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
SUPPORT_RES=""
OTHER_RES=""
for f in "$T"/aars/*.aar; do
    name=$(basename "$f" .aar)
    d="$T/aar/$name"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
    for j in "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then
        case "$name" in
            androidx.*) ;;
            com.android.support.*) SUPPORT_RES="$SUPPORT_RES -S $d/res" ;;
            *) OTHER_RES="$OTHER_RES -S $d/res" ;;
        esac
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    $SUPPORT_RES $OTHER_RES -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages androidx.appcompat:androidx.coordinatorlayout:androidx.core:android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:com.blankj.utilcode:com.ogaclejapan.smarttablayout \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
