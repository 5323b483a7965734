#!/usr/bin/env bash
# Run by the build (pom.xml) before compiling. Maven cannot follow the androidx POMs, so this fetches
# each library of deps.txt alone, puts the classes of its jar or AAR on the class path (target/classes,
# or target/test-classes for lines marked test), and builds the resource apk and the libraries' R
# classes with Debian's aapt.
set -euo pipefail
T=$PWD/target
mkdir -p "$T/deps" "$T/aar" "$T/gen" "$T/m" "$T/classes" "$T/test-classes"
if [ ! -f "$T/deps/pom.xml" ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while read -r c s; do
      IFS=: read -r g a v t <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <deps.txt
    echo '</dependencies></project>'
  } >"$T/deps/x.xml"
  mvn -B -q -f "$T/deps/x.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$T/deps"
  mv "$T/deps/x.xml" "$T/deps/pom.xml"
fi
res=() pkgs=()
while read -r c s; do
  IFS=: read -r g a v t <<<"$c"
  out=$T/classes; [ "$s" = test ] && out=$T/test-classes
  f=$T/deps/$a-$v.${t:-jar}
  if [ "$t" = aar ]; then
    d=$T/aar/$a-$v
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ "$s" != test ] && [ -d "$d/res" ]; then
      # aapt1 reads neither aapt2's <id name=""/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ "$s" != test ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
  else
    unzip -qo "$f" -d "$out"
  fi
done <deps.txt
# A module descriptor in a class folder would make javac treat it as a named module.
rm -rf "$T"/{,test-}classes/{module-info.class,META-INF/versions}
# aapt can't encode the API 34 foregroundServiceType; Robolectric reads the manifest itself.
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml >"$T/m/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --no-crunch -M "$T/m/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
