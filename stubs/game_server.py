#!/usr/bin/env python3
"""Stand-in for the game's status host, its web API and its login and game servers.

Serves, over HTTP, from the files in data/:
  /status.txt                  {"totalPlayerCount": N}, N the players online in players.json
  /api/players/online/count    the same count, as text
  /api/resources?filter=F      resources.json, "current" leaving out the depleted ones, "all" all
  /api/update-notes            update_notes.json
  /assets/launcher/version.txt launcher_version.txt, the newest launcher version
  /assets/launcher/secura_swgnge_launcher.exe  the launcher file of data/
and accepts TCP connections on the login and game servers' ports, so they show online.
Usage: game_server.py [HTTP_PORT] (default 18080), on 127.0.0.1.
"""
import json
import os
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
HOST = "127.0.0.1"
LOGIN_PORT, GAME_PORT = 44451, 44452


def read(name):
    with open(os.path.join(DATA, name), "rb") as f:
        return f.read()


def load(name):
    return json.loads(read(name))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        online = len(load("players.json")["online"])
        if url.path == "/status.txt":
            body = json.dumps({"totalPlayerCount": online}).encode()
        elif url.path == "/api/players/online/count":
            body = str(online).encode()
        elif url.path == "/api/resources":
            wanted = parse_qs(url.query).get("filter", ["current"])[0]
            body = json.dumps([r for r in load("resources.json") if wanted == "all" or not r["is_depleted"]]).encode()
        elif url.path == "/api/update-notes":
            body = read("update_notes.json")
        elif url.path == "/assets/launcher/version.txt":
            body = read("launcher_version.txt")
        elif url.path == "/assets/launcher/secura_swgnge_launcher.exe":
            body = read("secura_swgnge_launcher.exe")
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def accept_forever(port):
    with socket.create_server((HOST, port)) as server:
        while True:
            connection, _ = server.accept()
            connection.close()


if __name__ == "__main__":
    for port in (LOGIN_PORT, GAME_PORT):
        threading.Thread(target=accept_forever, args=(port,), daemon=True).start()
    ThreadingHTTPServer((HOST, int(sys.argv[1]) if len(sys.argv) > 1 else 18080), Handler).serve_forever()
