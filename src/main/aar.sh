# Unpacks each AAR given: its classes go on the class path (target/classes), its res/ is linked
# with the app's by aapt into target/app.apk, with R.java for the app and each AAR's package.
set -e
rm -rf target/aar target/r; mkdir -p target/aar target/classes target/r
for a; do
  d=target/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J target/r -F target/app.apk
