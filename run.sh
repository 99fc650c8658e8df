#!/usr/bin/env bash
# Starts MyWay on the emulated phone: MicroEmulator 2.0.4 with the MIDlet jar and the stand-ins (stubs/).
#   ./run.sh            build if needed, prepare the data folder, start the stand-ins and the emulator
# Settings (environment): MYWAY_DATA (data folder, default ./phone-data), MAP_PORT (map server stand-in,
# default 18087), MYWAY_GPS_TRACK ("lat,lon,speedKmh,courseDeg[,altM]" for the Bluetooth GPS stand-in).
# Extra arguments go to MicroEmulator before the MIDlet jar.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
DATA=${MYWAY_DATA:-$ROOT/phone-data}
MAP_PORT=${MAP_PORT:-18087}
GPS_TRACK=${MYWAY_GPS_TRACK:-60.1699,24.9384,5,45,20}
# The phone's identity, as the phone reports it (a Luhn-valid test IMEI; not a licence value).
IMEI=${MYWAY_IMEI:-490154203237518}
OWN_NUMBER=${MYWAY_NUMBER:-+15555550100}

# 1. Build if needed (the MIDlet jar, the stand-ins' jars and the emulator's class path).
need_build=0
for f in target/myway.jar target/myway-stubs.jar target/myway-appstubs.jar target/run.classpath; do
  [ -f "$f" ] || need_build=1
done
if [ $need_build = 0 ] && [ -n "$(find pom.xml src/main stubs -newer target/myway.jar -print -quit)" ]; then
  need_build=1
fi
if [ $need_build = 1 ]; then
  mvn -B -q -DskipTests package
fi

# 2. The data folder: file system roots (JSR-75), RMS and MicroEmulator's settings (user.home), SMS in/out,
#    the JSR-179 positions and the device descriptor with the phone's system properties.
FS="$DATA/.microemulator/filesystem"     # MicroEmulator's JSR-75 root folder under user.home
mkdir -p "$FS/C:" "$FS/E:" "$DATA/sms-inbox" "$DATA/device/org/microemu/device/default"
[ -e "$DATA/files" ] || ln -s ".microemulator/filesystem" "$DATA/files"
touch "$DATA/sms-outbox.txt"
if [ ! -f "$DATA/location.txt" ]; then
  cat > "$DATA/location.txt" <<'POS'
# JSR-179 stand-in positions: lat,lon[,alt[,accuracy]] or NMEA $GPRMC/$GPGGA lines, one per interval
60.16990,24.93840,20,8
60.17020,24.93900,21,8
60.17050,24.93960,21,8
60.17080,24.94020,22,8
60.17110,24.94080,22,8
60.17080,24.94140,21,8
60.17050,24.94080,21,8
60.17020,24.93960,20,8
POS
fi
# (next to MicroEmulator's default device.xml, so the default skin's relative image paths resolve)
cat > "$DATA/device/org/microemu/device/default/myway-phone.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<!-- The emulated phone: MicroEmulator's default device with the system properties a phone reports. -->
<device name="MyWay phone" extends="/org/microemu/device/default/device.xml">
    <system-properties>
        <system-property name="microedition.platform" value="MicroEmulator-2.0" />
        <system-property name="microedition.locale" value="en-US" />
        <system-property name="microedition.configuration" value="CLDC-1.1" />
        <system-property name="microedition.location.version" value="1.0" />
        <system-property name="IMEI" value="$IMEI" />
    </system-properties>
</device>
XML

# The jar installed on the emulated phone: the MIDlet jar plus the stand-ins in package unnamed (stubs/unnamed/,
# e.g. the licence-server client, which always refuses); they must share the MIDlet's class loader.
rm -rf "$DATA/app" && mkdir -p "$DATA/app/x"
cp target/myway.jar "$DATA/app/myway.jar"
(cd "$DATA/app/x" && jar xf "$ROOT/target/myway-appstubs.jar" && rm -rf META-INF && if [ -n "$(ls)" ]; then jar uf ../myway.jar .; fi)
rm -rf "$DATA/app/x"
(cd "$DATA/app" && jar xf myway.jar META-INF/MANIFEST.MF)   # the MIDlet's properties (getAppProperty)

# 3. The emulator JVM: stand-ins first on the class path (the SMS stand-in must precede microemu-jsr-120).
CP="target/myway-stubs.jar:$DATA/device:$(cat target/run.classpath)"
CMD=(java -Duser.home="$DATA"
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$MAP_PORT" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$MAP_PORT"
  -DIMEI="$IMEI"
  -Dmyway.sms.number="$OWN_NUMBER" -Dmyway.sms.outbox="$DATA/sms-outbox.txt" -Dmyway.sms.inbox="$DATA/sms-inbox"
  -Dmyway.location.file="$DATA/location.txt"
  -Dmyway.gps.track="$GPS_TRACK"
  -cp "$CP" standin.Phone
  --device org/microemu/device/default/myway-phone.xml
  --impl org.microemu.cldc.file.FileSystem
  --appclasspath "$DATA/app/myway.jar"
  "$@" fi.jalravia.myway.MyWay --propertiesjad "$DATA/app/META-INF/MANIFEST.MF")

echo "data folder: $DATA (file roots: $FS/C: and E:, i.e. file:///C:/ and file:///E:/)"
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1024x768x24" "${CMD[@]}"
else
  exec "${CMD[@]}"
fi
