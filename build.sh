#!/bin/bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# the classes of the AARs (copied to target/aar by the dependency plugin) go on the class path,
# Debian's aapt makes R and the resource package that Robolectric reads, and gcc builds the native
# engine stand-in (stubs/engine) as target/native/libsylarix.so.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native

for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" classes.jar 'res/*' -d "$dir" 2>/dev/null || [ $? -eq 11 ]  # 11: the AAR has no res
    [ -f "$dir/classes.jar" ] || continue
    case "$aar" in
        */androidx.test.monitor.aar) out=$T/test-classes ;;  # androidx.test:monitor, brought by Robolectric
        *) out=$T/classes ;;
    esac
    unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: no classes
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar/com.facebook.android.facebook-android-sdk/res \
    -I $FRAMEWORK --extra-packages com.sylarix.skycharms:com.facebook.android \
    -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own Manifest class (src/main/java); aapt's copies of it would clash.
find $T/generated-sources/r -name Manifest.java -delete

JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O1 -I"$JDK/include" -I"$JDK/include/linux" \
    -DBUILD_TYPE="\"${ENGINE_BUILD_TYPE:-appstore}\"" \
    stubs/engine/engine.c -o $T/native/libsylarix.so
