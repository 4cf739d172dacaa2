#!/bin/bash
# The Android part of the build, run by pom.xml (generate-resources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class paths, and links
# src/main/res with their resources through Debian's aapt into target/resources.ap_ and R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
for scope in main test; do
    classes=classes; [ $scope = test ] && classes=test-classes
    mkdir -p $classes
    for aar in aar/$scope/*.aar; do
        dir=aar/x/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt v1 doesn't know <id name="x"/>.
            find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

# android:lStar (API 31), which core uses, is missing from Debian's framework-res: a small
# package="android" apk supplies its real id.
mkdir -p lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > lstar/AndroidManifest.xml
cat > lstar/res/values/values.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -I $framework -F lstar.apk 2>&1 | { grep -v 'ResourceType W' || true; }

rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I $framework -I lstar.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.ap_ \
    2>&1 | { grep -v 'ResourceType W' || true; }
# The checked-in R.java stays; public.xml pins its ids.
rm r/com/zalrito/protvlauncher/R.java
javac -nowarn -d classes $(find r -name '*.java')
