#!/bin/bash
# Links every Kotlin source under src/main/java into target/src-main, except the files named in
# tools/excluded-sources.txt (paths relative to src/main/java/com/brimelix/tucortedo, one a line):
# those files stay out of the compile.
set -euo pipefail
cd "${1:-.}"
pkg=src/main/java/com/brimelix/tucortedo
out=target/src-main
rm -rf "$out"; mkdir -p "$out"
excluded=$(grep -v '^\s*\(#\|$\)' tools/excluded-sources.txt 2>/dev/null || true)
while IFS= read -r f; do
  rel=${f#$pkg/}
  if grep -qxF "$rel" <<< "$excluded"; then continue; fi
  mkdir -p "$out/$(dirname "$f")"
  ln -s "$(pwd)/$f" "$out/$f"
done < <(find src/main/java -name '*.kt' | sort)
