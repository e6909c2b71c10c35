#!/usr/bin/env bash
# Does what Android's Gradle plugin would: unpacks the AARs that Maven copied to target/aar onto the class
# paths, links the app's and the libraries' resources with aapt (R classes for the libraries, a
# resource APK for Robolectric) and tells Robolectric where they are. Run by Maven (pom.xml).
set -euo pipefail
target=target
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt v1 with the API-29 framework rejects android:dataExtractionRules (API 31); Robolectric reads the real manifest.
mkdir -p "$target/aapt"
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/app.ap_"
# The app's own R.java stays in src/main/java with its ids.
rm -f "$target/generated-sources/r/cn/jalretec/healthbridge/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
android_custom_package=cn.jalretec.healthbridge
PROPS
