#!/bin/bash
# Builds the native stand-in libraries that ru.dornezo.zflasheravr.avrdude loads into OUTDIR:
# five empty ones and libavrdude-7.2.so from the C files here.
set -e
out=${1:?usage: build.sh OUTDIR}
here=$(dirname "$0")
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for lib in usb-1.0.9 usb-compat-0.1.8 ftdi-0.20 hidapi-0.10 usbserial; do
	gcc -shared -fPIC -x c /dev/null -o "$out/lib$lib.so"
done
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here"/*.c -o "$out/libavrdude-7.2.so" -lpthread
