#!/usr/bin/env bash
# Android resource step of the plain-Maven + Robolectric build. exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin has copied every AAR dependency (all scopes) to target/aars/.
#  - puts each AAR's classes.jar (and libs/*.jar) into target/classes (Maven puts no AAR on a class path)
#  - links src/main/res + every AAR's res with Debian's aapt v1 against the API-29 framework-res.apk
#  - writes R.java for the app, for its own packages that use R unimported and for every AAR that has resources
#  - writes target/resources.ap_ and Robolectric's build-system config com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PKGS=com.ixravel.lockhelper:com.ixravel.backup:com.ixravel.utils   # own packages other than the manifest's that use R
COMMITTED_R=androidx/cardview  # its R.java is committed in src/main/java with attr ids aapt v1 cannot give (attr must be
                               # type 0x01): the generated twin is compiled as a test source and shadows it in tests
RES=(src/main/res)
rm -rf $T/aar $T/aapt-ids $T/generated-sources/r $T/generated-test-sources/r
mkdir -p $T/aar $T/classes $T/aapt-ids/values $T/generated-sources/r $T/generated-test-sources/r/$COMMITTED_R \
  $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  RES+=("$d/res")
  PKGS+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  # aapt2-only syntax in AAR values: <id name=..>, and a format on an android: attr inside a declare-styleable
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    's/<id name="/<item type="id" name="/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
done
# aapt v1 rejects forward references (@id/x above its @+id/x): declare every id up front
{ echo '<resources>'
  { grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES[@]}" || true; } | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > $T/aapt-ids/values/ids.xml
S=(); for r in "${RES[@]}" $T/aapt-ids; do S+=(-S "$r"); done   # the first -S wins: app res overrides AAR res
A=(); [ ! -d src/main/assets ] || A=(-A src/main/assets)   # the app's assets go into the resource apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${S[@]}" "${A[@]}" \
  --extra-packages "$PKGS" -J $T/generated-sources/r -F $T/resources.ap_
mv $T/generated-sources/r/$COMMITTED_R/R.java $T/generated-test-sources/r/$COMMITTED_R/
rm -r $T/aars   # copied afresh by every build, so a changed version never leaves a stale AAR here
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOT
