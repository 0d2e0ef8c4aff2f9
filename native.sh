#!/bin/sh
# Builds each folder of C sources under src/main/c and stubs/native into target/native/lib<folder>.so
# for this machine; surefire puts target/native on java.library.path.
set -e
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
for d in src/main/c/* stubs/native/*; do
  [ -d "$d" ] || continue
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "target/native/lib$(basename "$d").so" "$d"/*.c -lm
done
