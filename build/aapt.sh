#!/bin/bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class
# path (target/classes, or target/test-classes for androidx.test) and runs
# Debian's aapt over the app's and their resources. aapt writes R for the app
# and each library, and target/resources.apk, which Robolectric reads.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for a in $t/aars/*.aar; do
	d=$t/aar/$(basename "$a" .aar)
	unzip -q -o "$a" -d "$d"
	case "$d" in
		*androidx.test*) out=$t/test-classes ;;
		*) out=$t/classes ;;
	esac
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
	fi
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" --auto-add-overlay \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk
