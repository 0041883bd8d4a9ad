#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to target/aars/:
#  1. unzips each AAR to target/aar/<name>/ and its classes.jar and libs/*.jar into target/classes,
#     which puts them on the compile and the test class path;
#  2. aapt: R.java for com.ksu.gameday and for each AAR package whose classes use their own R
#     -> target/generated-sources/r; all resources and assets -> target/resources.ap_
#     (Robolectric's binary resources, named in src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
T=target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res); assets=(); pkgs=(com.selrodor.live)
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -f "$d/classes.jar" ] && grep -aq "${pkg//.//}/R\\$" <(unzip -p "$d/classes.jar"); then pkgs+=("$pkg"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then assets+=(-A "$d/assets"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    # framework-res.apk is API 29: drop resources qualified for API 30+
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    # aapt (v1) knows neither aapt2's syntax in AARs (<id name=../>, <macro>, fraction dimens, format= on
    # android: attrs, @id/ before its @+id/) nor android:lStar (API 31): that attribute is dropped from
    # color lists and becomes a local attr in core's styleable, so R.styleable keeps its field.
    find "$d/res" -name '*.xml' -print0 | RES="$d/res" xargs -0 perl -0777 -pi -e '
      BEGIN { for (glob "$ENV{RES}/values*/*.xml") { open F, $_; my $x = <F>; $m{$1} = $2 while $x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
      s/<macro name="[^"]+">[^<]*<\/macro>\s*//g; 1 while s/\@macro\/(\w+)/$m{$1}/g;
      s/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g;
      s/<dimen name="([^"]+)">([-0-9.]+%p?)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      s/\s+android:lStar="[^"]*"//g; s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
      s/"\@id\//"\@+id\//g unless $ARGV =~ m{/values[^/]*/[^/]+$};'
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
