#!/usr/bin/env bash
# Puts each AAR's classes on the class path (main ones into target/classes, test-only ones into
# target/test-classes), makes R for the app and every library with Debian's aapt2, and writes
# Robolectric's test_config.properties. Run by Maven in generate-sources, after copy-dependencies.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/res-flat" "$t/gen"
mkdir -p "$t/aar-x" "$t/res-flat" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar); d=$t/aar-x/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # framework-res.apk is API 29 and lacks android:attr/lStar, which androidx.core names once.
      sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml" 2>/dev/null || true
      aapt2 compile --dir "$d/res" -o "$t/res-flat/$name.zip"
      res+=(-R "$t/res-flat/$name.zip")
    fi
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done
[ -d src/main/res ] && aapt2 compile --dir src/main/res -o "$t/res-flat/app.zip" && res+=(-R "$t/res-flat/app.zip")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" --java "$t/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o "$t/resources.ap_"
find "$t/gen" -name R.java | xargs javac -nowarn -encoding UTF-8 -d "$t/classes"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.test1
PROPS
