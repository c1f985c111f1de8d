#!/bin/sh
# Unpacks the support library AARs and makes R and resources.ap_ with Debian's aapt.
set -e
cd target
mkdir -p classes lib generated-sources/r
for a in aar/*.aar; do n=$(basename $a .aar); mkdir -p lib/$n; (cd lib/$n && unzip -q -o ../../$a); done
for j in lib/*/classes.jar aar/collections-*.jar; do case $j in *monitor*) continue;; esac; (cd classes && unzip -q -o ../$j -x 'META-INF/*'); done
cp lib/monitor-1.8.0/classes.jar lib/monitor.jar
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res -S lib/appcompat-v7-28.0.0/res -S lib/support-compat-28.0.0/res -S lib/recyclerview-v7-28.0.0/res --auto-add-overlay --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
