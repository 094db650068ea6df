#!/usr/bin/env bash
# The resource step of the Maven build (generate-sources). Maven puts no AAR on a class path, so
# this unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes, their resources are linked with the app's by Debian's aapt into target/app.apk
# (read by Robolectric), and the libraries' R classes are compiled. R.java in src/main/java stays
# the app's R, pinned by res/values/public.xml.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/r && mkdir -p $t/aar-x $t/r $t/classes
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    # Each jar's META-INF/*.kotlin_module is kept: Kotlin finds top-level functions through it.
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # Android 10's aapt reads no <id name="x"/> and no android:lStar (an Android 12 attribute).
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $t/r -F $t/app.apk
rm $t/r/com/ixlerio/bletestutil/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
