#!/usr/bin/env bash
# Build step run by Maven: puts each AAR's classes.jar into target/classes with an R class made from
# its R.txt (whose ids are all 0, so each name gets a distinct id in a high range), then packs the
# app's own manifest, resources and assets with aapt into target/res.apk for Robolectric.
set -euo pipefail
work=target/aars
rm -rf "$work"
mkdir -p target/classes "$work"
IFS=: read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
  if unzip -l "$aar" classes.jar > /dev/null 2>&1; then
    unzip -qo "$aar" classes.jar -d "$work"
    unzip -qo "$work/classes.jar" -d target/classes
  fi
  if unzip -l "$aar" R.txt > /dev/null 2>&1; then
    echo "package $(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)"
    unzip -p "$aar" R.txt
  fi >> "$work/R.txt"
done
touch "$work/R.txt"
awk -v dir="$work/src" '
  function flush(  file, t) {
    if (pkg == "") return
    system("mkdir -p " dir "/" pkg)
    file = dir "/" pkg "/R.java"
    print "package " pkg ";\npublic final class R {" > file
    for (t in body) print "  public static final class " t " {\n" body[t] "  }" > file
    print "}" > file
    close(file)
    delete body
  }
  $1 == "package" { flush(); pkg = $2; next }
  NF >= 4 {
    if ($1 == "int[]") value = substr($0, index($0, "{"))
    else if ($2 == "styleable") value = $4
    else {
      if (!(($2 "/" $3) in ids)) ids[$2 "/" $3] = 2113929216 + ++count
      value = ids[$2 "/" $3]
    }
    body[$2] = body[$2] "    public static final " $1 " " $3 " = " value ";\n"
  }
  END { flush() }' "$work/R.txt"
if [ -d "$work/src" ]; then
  javac --release 17 -nowarn -d target/classes $(find "$work/src" -name R.java)
fi
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk
