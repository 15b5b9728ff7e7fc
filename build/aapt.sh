#!/bin/bash
# Unpacks the AARs that Maven listed in target/aars.txt (their classes into target/classes), makes R
# and target/resources.ap_ with Debian's aapt, and the stub check server's TLS key.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=() pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        # aapt 1 refuses <id name=…/>; the same id as an item passes.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
[ -f $T/stub-tls.jks ] || keytool -genkeypair -keystore $T/stub-tls.jks -storepass changeit -keypass changeit \
    -alias stub -keyalg RSA -dname CN=wallpaper-check.example -ext san=dns:wallpaper-check.example -validity 3650 >/dev/null 2>&1
