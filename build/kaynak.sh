#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar: their classes go to target/classes (on the
# classpath of kotlinc and surefire), their res and the app's res go through aapt, which writes R for
# the app and every library package and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
h=target
mkdir -p "$h/acik" "$h/classes" "$h/r"
res=(-S src/main/res)
paketler=()
for aar in "$h"/aar/*.aar; do
  d="$h/acik/$(basename "$aar" .aar)"
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  # unzip exits 11 for a jar that has no MANIFEST.MF.
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$h/classes" || [ $? = 11 ]; }
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's short <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -d "$d/res" ] || [ -f "$d/R.txt" ]; then
    paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${paketler[@]}" | sort -u | paste -sd:)" \
  -J "$h/r" -F "$h/kaynak.apk"
javac -nowarn -d "$h/classes" $(find "$h/r" -name R.java)
