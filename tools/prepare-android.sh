#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied to target/aars/<main|test>, merges their classes
# into target/classes (or target/test-classes), and for main links the app's and
# every library's resources with Debian's aapt into target/resources.ap_, writing R
# for each package and BuildConfig. For test it writes the config Robolectric reads.
set -euo pipefail
mode=$1
target=$PWD/target
aars=$target/aars/$mode
out=$target/classes
[ "$mode" = test ] && out=$target/test-classes
mkdir -p "$out"

for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$aars/unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # Exit code 11: the jar had no manifest to leave out.
    [ ! -e "$jar" ] || unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out" 2>/dev/null || [ $? -eq 11 ]
  done
done

if [ "$mode" = main ]; then
  gen=$target/generated-sources/android
  mkdir -p "$gen/se/seltalin/spar"
  res_args=() packages=()
  for dir in "$aars"/unpacked/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 reads neither aapt2's <id name=".."/> nor attributes newer than its framework.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      grep -rl '@android:color/system_' "$dir/res" | xargs -r rm -f || true
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
  cat > "$gen/se/seltalin/spar/BuildConfig.java" <<'JAVA'
package se.seltalin.spar;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
JAVA
else
  mkdir -p "$out/com/android/tools"
  cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=se.seltalin.spar
PROPS
fi
