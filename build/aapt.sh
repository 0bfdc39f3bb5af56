#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files into target/aar/<name>, puts their
# classes.jar into target/classes (the tests' into target/test-classes), then makes R (the app's
# and each support library's) and target/resources.ap_ from src/main/res and the AARs' res.
set -e
framework="$1"
top=$(pwd)
for kind in main test; do
  classes=target/classes
  [ "$kind" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$top/$dir/classes.jar")
  done
done
args=()
packages=()
for aar in target/aar-files/main/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -A src/main/assets \
  -J target/generated-sources/r -F target/resources.ap_
