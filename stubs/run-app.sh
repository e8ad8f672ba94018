#!/usr/bin/env bash
# Stand-in for the game's servers: the Welvaren server and the resource server, which can't be
# had here. It serves the files of stubs/server over HTTP on 127.0.0.1, at the port that the
# manifest's two settings name, while the app runs in Robolectric from its launcher (AppRun);
# then it stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(grep -o '127\.0\.0\.1:[0-9]*' src/main/AndroidManifest.xml | head -n 1 | cut -d: -f2)
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.1
done
mvn -q -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
