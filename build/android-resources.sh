#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs onto the classpath, compile the resources
# with aapt (R for the app and each library, and the binary resources apk), write BuildConfig, and point
# Robolectric at the manifest and the resources apk.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$base/target}"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
      # aapt (Android 10) does not read three newer constructs: patch a copy of the resources.
      cp -r "$dir/res" "$dir/res-patched"
      find "$dir/res-patched" -path '*/values*' -name '*.xml' -exec perl -pi -e \
        's#<id name="([^"]*)"\s*(/>|></id>)#<item type="id" name="$1"/>#g;
         s#<attr\b[^>]*name="android:[^"]*"[^>]*>#($x = $&) =~ s/\s+format="[^"]*"//; $x#ge' {} +
      find "$dir/res-patched" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  # Kotlin finds top-level functions (viewModelScope, lifecycleScope...) only through META-INF/*.kotlin_module.
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true
  if [ -d "$dir/res-patched" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res-patched")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$gen" --custom-package com.lighthorse.tmzt --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$gen/com/lighthorse/tmzt/BuildConfig.java" <<'EOF'
package com.lighthorse.tmzt;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.lighthorse.tmzt";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.15";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lighthorse.tmzt
EOF
