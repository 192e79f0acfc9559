#!/bin/sh
# Starts the app here: the sync server stand-in on 127.0.0.1 (its accounts in $SERVER_DATA), then
# the app's launcher screen under Robolectric, printing what each screen shows.
cd "$(dirname "$0")" || exit 1
data=${SERVER_DATA:-/tmp/sedonapos-server}
port=$(mktemp)
python3 stubs/server/server.py 0 "$data" > "$port" &
server=$!
trap 'kill $server; rm -f "$port"' EXIT
while [ ! -s "$port" ]; do
    kill -0 $server || exit 1
    sleep 0.1
done
mvn -q -B test -Dtest=StartApp -DbaseURL="http://127.0.0.1:$(cat "$port")/"
