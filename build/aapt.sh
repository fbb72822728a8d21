#!/bin/bash
# unpacks AAR classes into target/classes, builds resources and R with aapt
set -e
cd "$(dirname "$0")/.."
t=target; mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pk=()
g=$t/generated-res/values; mkdir -p $g
{ echo '<resources>'
  sed -nE 's/^ *(public static final int )?([A-Za-z0-9_]+) *= *(0x7f08[0-9a-f]{4});.*/  <item type="id" name="\2"\/><public type="id" name="\2" id="\3"\/>/p' src/main/java/com/fenmeren/xboxStream/ViewIds.java
  echo '</resources>'; } > $g/view_ids.xml
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then res+=(-S $d/res); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res -S $t/generated-res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenmeren.xboxStream
P
