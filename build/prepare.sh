#!/usr/bin/env bash
# Unpacks the support-library AARs (classes onto the class path, res/ to aapt) and makes R and the
# resource package that Robolectric reads. Run by Maven in generate-sources.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  case "$n" in androidx.test*) out="$T/test-classes";; *) out="$T/classes";; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# The face SDK's tutorial screens read their videos through an R of their own package.
pkgs+=(com.zaldedor.sdk.ui)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
# The stand-in native face libraries (stubs/native), built for this machine with the JNI headers of
# the JDK that javac belongs to; surefire puts target/native on java.library.path.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
for lib in Extractor Matcher; do
  src="stubs/native/$(echo "$lib" | tr '[:upper:]' '[:lower:]').c"
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$T/native/libFPhi.$lib.so" "$src"
done
