#!/usr/bin/env bash
# Fetches the AARs the build needs and unpacks their classes.jar into .deps/, then builds the
# resources apk that Robolectric reads the test assets from. Run from the project's root before mvn.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p .deps
cd .deps

if [ ! -f react-native-0.55.4.jar ]; then
  npm pack --silent react-native@0.55.4 >/dev/null
  tar xzf react-native-0.55.4.tgz package/android/com/facebook/react/react-native/0.55.4/react-native-0.55.4.aar
  unzip -o -q -j package/android/com/facebook/react/react-native/0.55.4/react-native-0.55.4.aar classes.jar
  mv classes.jar react-native-0.55.4.jar
  rm -rf package react-native-0.55.4.tgz
fi

for artifact in androidx.localbroadcastmanager:localbroadcastmanager:1.1.0 androidx.test:monitor:1.8.0; do
  name=$(echo "$artifact" | cut -d: -f2)-$(echo "$artifact" | cut -d: -f3)
  if [ ! -f "$name.jar" ]; then
    mvn -q dependency:copy -Dartifact="$artifact:aar" -DoutputDirectory=. -Dmdep.useBaseVersion=true
    unzip -o -q -j "$name.aar" classes.jar
    mv classes.jar "$name.jar"
    rm -f "$name.aar"
  fi
done

# Test resources: the app's default bundle asset, packed with the library's manifest.
aapt package -f -M ../src/main/AndroidManifest.xml -A ../src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F test-resources.apk
