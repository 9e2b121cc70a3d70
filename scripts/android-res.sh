#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin:copy-dependencies has copied every <type>aar</type>
# dependency to target/aars/*.aar. Does the minimum of what AGP would do:
#   1. AAR classes.jar (+ libs/*.jar) -> target/classes, so they are on the
#      compile and test class paths of every later plugin (kotlinc, javac, surefire);
#   2. aapt: app res + every AAR's res -> R.java for the app package and for
#      each AAR package (--extra-packages) into target/generated-sources/r,
#      and a binary resource apk target/resources.ap_;
#   3. Robolectric's build-system config: target/test-classes/com/android/tools/test_config.properties.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail

BASEDIR=${1:-$(pwd)}
PKG=${2:?usage: android-res.sh BASEDIR APP_PACKAGE}
TARGET="$BASEDIR/target"
AARS="$TARGET/aars"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

# Public framework attrs known to this (API 29) framework-res.apk.
fw_attrs=$("$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null |
  sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p')

mkdir -p "$TARGET/classes"
res_args=()
pkgs=()
for f in "$AARS"/*.aar; do
  [ -e "$f" ] || continue
  aar=${f%.aar}
  rm -rf "$aar"; mkdir -p "$aar"
  unzip -qo "$f" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$TARGET/classes"
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue

  mapfile -t values < <(find "$aar/res" -path '*/values*/*.xml')
  [ ${#values[@]} -gt 0 ] && {
    # AAPT2-era syntax that Debian's aapt (v1) rejects: <id name="x"/>
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "${values[@]}"
    # Framework attrs newer than API 29 (e.g. android:lStar, API 31) are unknown to
    # aapt. In <declare-styleable>: declare a local attr android_X instead, which keeps
    # the R field name (Styleable_android_X) that the library bytecode references.
    for x in $(grep -hoE '<attr name="android:[A-Za-z0-9_]+"' "${values[@]}" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u); do
      grep -qx "$x" <<<"$fw_attrs" && continue
      echo "android-res: $(basename "$aar"): android:$x unknown to $FRAMEWORK_RES -> local attr android_$x" >&2
      sed -i -E "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" "${values[@]}"
    done
    # ... and in <style>: such items cannot be compiled; drop them (one-line items only).
    for x in $(grep -hoE '<item name="android:[A-Za-z0-9_]+"' "${values[@]}" | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u); do
      grep -qx "$x" <<<"$fw_attrs" && continue
      echo "android-res: $(basename "$aar"): dropping style item android:$x (unknown to $FRAMEWORK_RES)" >&2
      sed -i -E "/<item name=\"android:$x\"[^>]*>[^<]*<\/item>/d" "${values[@]}"
    done
  }
  res_args+=(-S "$aar/res")
done
rm -rf "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/classes/module-info.class" "$TARGET/classes/META-INF/versions"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | { grep -vx "$PKG" || true; } | paste -sd: -)
gen="$TARGET/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

# aapt's API 29 framework lacks the API 34+ flag mediaProcessing: aapt gets a copy of the manifest
# without it. Robolectric reads the manifest itself (test_config.properties below).
mkdir -p "$TARGET/aapt"; sed 's/|mediaProcessing//' "$BASEDIR/src/main/AndroidManifest.xml" > "$TARGET/aapt/AndroidManifest.xml"

# First -S wins on conflicts: app res first, libraries after (as overlays).
"$AAPT" package -f -m --auto-add-overlay \
  -M "$TARGET/aapt/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  --custom-package "$PKG" ${extra:+--extra-packages "$extra"} \
  -J "$gen" --output-text-symbols "$TARGET" \
  -F "$TARGET/resources.ap_"

cfg="$TARGET/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
EOF
echo "android-res: ${#pkgs[@]} AARs, $(find "$gen" -name R.java | wc -l) R.java, ${#res_args[@]} -S args; wrote $TARGET/resources.ap_ and $cfg/test_config.properties"
