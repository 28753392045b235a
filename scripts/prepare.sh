#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, generates R and the resource
# apk with aapt2, and builds the engine stand-in (stubs/*.c) with gcc.
set -euo pipefail
T=target
AARS=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-libs $T/aapt $T/generated-sources/r $T/native

# 1. Unpack every AAR once; classes of the main ones go to target/classes, of test-only ones to
#    target/test-libs (on the tests' class path, outside the folder Surefire scans for tests).
unpack() { # $1 = aar, $2 = classes dir
  local name; name=$(basename "$1" .aar)
  local dir=$AARS/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
  done
  true
}
for aar in $AARS/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $AARS/all/*.aar; do
  [ -f "$AARS/main/$(basename "$aar")" ] || unpack "$aar" $T/test-libs
done

# 2. Resources: compile each main AAR's res and the app's, then link (the app goes last and wins).
FLATAS=()
PKGS=()
for aar in $AARS/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$AARS/x/$name
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/aapt/$name.flata ] || aapt2 compile --dir "$dir/res" -o $T/aapt/$name.flata
    FLATAS+=(-R $T/aapt/$name.flata)
  fi
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/aapt/app.flata
aapt2 compile --dir src/main/res -o $T/aapt/app.flata
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/r/*
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --no-version-vectors --java $T/generated-sources/r --extra-packages "$EXTRA" \
  "${ASSETS[@]}" "${FLATAS[@]}" -R $T/aapt/app.flata

# 3. The engine stand-in.
shopt -s nullglob
SRC=(stubs/*.c)
if [ ${#SRC[@]} -gt 0 ]; then
  gcc -shared -fPIC -O1 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o $T/native/librcs_jni.so "${SRC[@]}" -lpthread
fi
