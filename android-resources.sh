#!/usr/bin/env bash
# Does what Android's Gradle plugin does for a Maven build: puts the classes of each AAR (copied to
# target/aars by maven-dependency-plugin) into target/classes, and compiles the app's, Capacitor's
# and the AARs' resources with Debian's aapt into target/resources.ap_ and R classes for every package.
set -euo pipefail
cd "$(dirname "$0")"
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/assets $t/generated-sources/r
res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads neither the short id form nor android:lStar (API 31), which androidx.core names.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i 's#android:lStar=#app:android_lStar=#g' {} +
    res+=(-S "$d/res")
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r $capacitor/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/resources.ap_
