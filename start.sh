#!/bin/sh
# Starts the app here: the sync server stand-in on 127.0.0.1 (its accounts in $SERVER_DATA), the
# fiscal and non-fiscal printer stand-ins (their paper in $PRINTER_JOURNALS) and the scale stand-in
# (1.250 kg on it), then the app's launcher screen under Robolectric, printing what each screen shows.
cd "$(dirname "$0")" || exit 1
data=${SERVER_DATA:-/tmp/sedonapos-server}
journals=${PRINTER_JOURNALS:-/tmp/sedonapos-printers}
mkdir -p "$journals"
port=$(mktemp) fiscal=$(mktemp) mobile=$(mktemp) scaleport=$(mktemp)
python3 stubs/server/server.py 0 "$data" > "$port" &
server=$!
python3 stubs/printers/fiscal_printer.py 0 "$journals/fiscal.txt" > "$fiscal" &
fiscalprinter=$!
python3 stubs/printers/dpp250_printer.py 0 "$journals/dpp250.txt" > "$mobile" &
mobileprinter=$!
python3 stubs/scale/sws_scale.py 0 1.250 > "$scaleport" &
scale=$!
trap 'kill $server $fiscalprinter $mobileprinter $scale; rm -f "$port" "$fiscal" "$mobile" "$scaleport"' EXIT
while [ ! -s "$port" ] || [ ! -s "$fiscal" ] || [ ! -s "$mobile" ] || [ ! -s "$scaleport" ]; do
    kill -0 $server $fiscalprinter $mobileprinter $scale || exit 1
    sleep 0.1
done
mvn -q -B test -Dtest=StartApp -DbaseURL="http://127.0.0.1:$(cat "$port")/" \
    -DfiscalPrinter="127.0.0.1:$(cat "$fiscal")" -DmobilePrinter="127.0.0.1:$(cat "$mobile")" \
    -Dscale="127.0.0.1:$(cat "$scaleport")"
