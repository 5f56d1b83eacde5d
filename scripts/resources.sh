#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (classes to target/aar-classes and
# target/classes, res to target/aar-res) and runs Debian's aapt: R sources for the app and each
# AAR package, and the resources .ap_ that Robolectric loads. Then makes the stub server's key pair.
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

# The stub server's key pair for tcp-server.example and a trust store with its certificate, which
# the test JVM trusts (javax.net.ssl.trustStore).
K=$T/stubs
if [ ! -f $K/trust.p12 ]; then
    mkdir -p $K
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=tcp-server.example \
        -ext SAN=dns:tcp-server.example -storetype PKCS12 -keystore $K/server.p12 -storepass changeit
    keytool -exportcert -alias server -keystore $K/server.p12 -storepass changeit -file $K/server.crt
    keytool -importcert -noprompt -alias server -file $K/server.crt -storetype PKCS12 -keystore $K/trust.p12 -storepass changeit
fi
