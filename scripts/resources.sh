#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (classes to target/aar-classes and
# target/classes, res to target/aar-res) and runs Debian's aapt: R sources for the app and each
# AAR package, and the resources .ap_ that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-classes $T/aar-res $T/generated-sources/r $T/classes
res=""
pkgs=""
for aar in $T/aars/*.aar; do
    d=$T/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes
    done
    if [ -d "$d/res" ]; then
        # aapt 1 reads ids only in their long form.
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
cp -r $T/aar-classes/. $T/classes/
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res --extra-packages "${pkgs#:}" \
    -J $T/generated-sources/r -F $T/resources.ap_
