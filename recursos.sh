#!/bin/bash
# Recursos con el aapt de Debian: abre los AAR (clases a target/classes), corrige en la copia lo que
# aapt 1 no lee, y genera target/resources.ap_ y las clases R de las bibliotecas.
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/aar-x $T/generated-sources/r; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=(); paquetes=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes; fi
  if [ -d $d/res ]; then
    res+=(-S $d/res); paquetes+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  fi
done
find $T/aar-x -path '*/res/*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g; s# android:lStar="[^"]*"##g; /<attr name="android:lStar" *\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S node_modules/@capacitor/android/capacitor/src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $paquetes -F $T/resources.ap_
# La R de la app es la de src/main/java
rm $T/generated-sources/r/mx/com/elvarix/app/R.java
