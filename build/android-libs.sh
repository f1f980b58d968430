#!/bin/bash
# Unpacks the AAR dependencies: their classes go to target/classes, their resources are kept for aapt.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aar-res
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar)
  d=$t/aar-res/$n
  [ -d "$d" ] && continue
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $t/classes -x "META-INF/*.version" "META-INF/MANIFEST.MF" "META-INF/*.pro" "META-INF/proguard/*" "META-INF/com.android*" 2>/dev/null || [ $? = 11 ]
done
# aapt (Android 10's framework) cannot read some newer library resources: adapt them.
find $t/aar-res -type d -regex '.*-v3[0-9].*' -prune -exec rm -rf {} +
for f in $t/aar-res/*/res/values*/*.xml; do sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' "$f"; done
S=""; for d in $t/aar-res/*/res; do S="$S -S $d"; done
pk=$(for m in $t/aar-res/*/AndroidManifest.xml; do grep -oE 'package="[^"]+"' $m | cut -d'"' -f2; done | sort -u | tr '\n' ':' | sed 's/:$//')
mkdir -p $t/generated-sources/aapt $t/test-classes/com/android/tools $t/aapt
# Android 10's framework has no dataExtractionRules (API 31): aapt reads the manifest without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/aapt/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt --extra-packages $pk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zalrelia.browser
EOT
# The app's own R is src/main/java/com/zalrelia/browser/R.java; res/values/public.xml keeps aapt's ids equal to it.
rm -f $t/generated-sources/aapt/com/zalrelia/browser/R.java
