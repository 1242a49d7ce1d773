#!/usr/bin/env bash
# Called by the build (generate-sources): unpacks the AndroidX AARs that Maven copied to target/aar,
# puts their classes on the class path and links the app's resources with theirs through Debian's
# aapt, giving the R classes and the resources file that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [[ $aar == */monitor-* ]] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$d/res" ]; then
        # Debian's aapt reads neither <id name=..> nor the attribute android:lStar (API 31).
        [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
        res+=(-S "$d/res")
    fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages androidx.activity:androidx.core:androidx.customview.poolingcontainer:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=mz.co.lucas5.contafacil
PROPS
