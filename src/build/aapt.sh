#!/usr/bin/env bash
# Build step run by pom.xml (antrun, generate-sources): unpacks the AARs that
# dependency:copy-dependencies put in target/aars, puts their classes on the class
# paths, and has Debian's aapt make com.sms.telecomniue.R and the resource apk.
set -euo pipefail
base=$1 framework=$2 target=$3
rm -rf "$target/aar-x" && mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=()
for scope_dir in "$target"/aars/*; do
  scope=$(basename "$scope_dir")
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$scope_dir"/*.aar; do
    [ -e "$aar" ] || continue
    x=$target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
    done
    [ "$scope" = test ] && continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    # androidx res repeats support-compat's and clashes with its attrs: packages only.
    case "$(basename "$aar")" in androidx.*) continue ;; esac
    [ -d "$x/res" ] && res+=(-S "$x/res")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sms.telecomniue
PROPS
