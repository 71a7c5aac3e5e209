#!/usr/bin/env bash
# Glue run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies
# has copied every aar to target/aars/<scope>/<artifactId>-<version>.aar.
#  1. puts each aar's classes.jar (+ libs/*.jar) into target/classes (compile scope) or
#     target/test-classes (test scope), so kotlinc, javac and surefire see them;
#  2. runs aapt over the app's res + every aar's res: R.java for the app package and for
#     every aar package that has resources (--extra-packages), and a resource apk;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$2
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

# each target/aars/<scope>/X.aar -> target/aars/<scope>/X/ (fresh)
for f in "$OUT"/aars/*/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f"); fi
done

unpack_classes() {   # $1 = aar scope dir, $2 = destination classes dir
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$2" && jar xf "$j")
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack_classes "$OUT/aars/compile" "$OUT/classes"
[ -d "$OUT/aars/test" ] && unpack_classes "$OUT/aars/test" "$OUT/test-classes"

RES=(); PKGS=()
if [ -d "$BASE/src/main/res" ]; then RES+=(-S "$BASE/src/main/res"); fi
for scope in compile test; do
  [ -d "$OUT/aars/$scope" ] || continue
  for d in "$OUT/aars/$scope"/*/; do
    if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES+=(-S "${d}res"); fi
    if [ -s "${d}R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
    fi
  done
done
# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31) but Debian's framework-res
# is API 29. Give aapt a second -I: a tiny "android" package (id 0x01, aapt -x) that declares the
# missing framework attrs at their real ids (values from android.R.attr of the SDK 35 android-all),
# so R.styleable.ColorStateListItem_android_lStar exists and points at the right attribute.
STUB=$OUT/aapt-framework-stub; mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -x -f -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"
# (the second -I makes aapt warn "entry index(1607) is beyond type entryCount"; harmless, filtered)
quiet() { "$@" 2>&1 | { grep -v '^ResourceType W .*0x01010647\|entry count inconsistent' || true; }; }

# aapt2 accepts <id name="x"/>; aapt (v1) wants <item type="id" name="x"/>.
{ grep -rl '<id name=' "$OUT/aars" --include='*.xml' || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'

# Debian's framework-res (API 29) lacks newer foregroundServiceType flags (microphone, API 30):
# aapt reads a copy without that attribute; Robolectric reads the real manifest.
MANIFEST=$OUT/aapt-manifest/AndroidManifest.xml; mkdir -p "${MANIFEST%/*}"
sed 's/ android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"

GEN=$OUT/generated-sources/r; AP=$OUT/robolectric
rm -rf "$GEN"; mkdir -p "$GEN" "$AP"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)
quiet aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES[@]}" -I "$FW" -I "$STUB/stub.apk" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$AP/resources.ap_" \
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" )

CFG=$OUT/test-classes/com/android/tools; mkdir -p "$CFG"
{
  echo "android_merged_manifest=$BASE/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$AP/resources.ap_"
  echo "android_custom_package=$APP_PKG"
  if [ -d "$BASE/src/main/assets" ]; then echo "android_merged_assets=$BASE/src/main/assets"; fi
} > "$CFG/test_config.properties"
echo "android-res: ${#RES[@]} res args, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra R packages"
