#!/usr/bin/env bash
# Starts the stand-ins in the background: the game's file server (pyftpdlib, Debian's
# python3-pyftpdlib, serving ftp/ and a manifest.md5 made from it on 127.0.0.1:2121) and
# game_server.py (status host, web API, login and game ports). "stubs/start.sh stop" stops them.
set -e
cd "$(dirname "$0")"
mkdir -p run
for pid in run/*.pid; do [ -e "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true; rm -f "$pid"; done
[ "${1:-}" = stop ] && exit 0
/usr/bin/python3 -c 'import pyftpdlib' 2>/dev/null || { apt-get update -qq && apt-get install -y -qq python3-pyftpdlib; }
rm -rf run/ftp && cp -r ftp run/ftp
(cd run/ftp/client && find . -type f | sort | xargs md5sum) > run/ftp/manifest.md5
/usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -d run/ftp > run/ftp.log 2>&1 & echo $! > run/ftp.pid
python3 game_server.py 18080 > run/game_server.log 2>&1 & echo $! > run/game_server.pid
echo "stand-ins started: FTP 127.0.0.1:2121, HTTP 127.0.0.1:18080, login/game ports 44451/44452"
