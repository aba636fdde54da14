#!/usr/bin/env bash
# Run by Maven at generate-sources: puts every AAR's classes on the class paths, compiles the
# app's and the AARs' resources with aapt into R.java ($1) and target/resources.ap_, and tells
# Robolectric where they are.
set -eu
gen=$1 t=target
rm -rf $t/aar "$gen" && mkdir -p $t/aar "$gen" $t/classes $t/test-classes/com/android/tools
res=() pkgs=() n=0
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
  n=$((n + 1)) d=$t/aar/$n
  unzip -qo "$aar" -d $d
  out=$t/test-classes
  grep -qF "$aar" $t/aars-main.txt && out=$t/classes
  for jar in $d/classes.jar $d/libs/*.jar; do if [ -f $jar ]; then unzip -qo $jar -d $out; fi; done
  # aapt 1 reads no <id name="x"/>: write it as <item type="id" name="x"/>.
  if [ -d $d/res ]; then grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'; res+=(-S $d/res); fi
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$gen" -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.unitv
EOF
