#!/usr/bin/env python3
"""A stand-in for Argo's config service and statistics report server, for trying Argo on this machine.

Usage: python3 stubs/argo_service.py [port (9001)] [data file (stubs/configs.json)]

POST /configs/httpQuery answers the module's configs whose profile conditions match the request's
profiles; any GET is taken as a statistics report and printed. The data file maps a module to its
entries: {"key": ..., "value": ..., "profiles": {profile key: value}}, "profiles" optional.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9001
DATA = sys.argv[2] if len(sys.argv) > 2 else "stubs/configs.json"


def query(request, data):
    module = request["module"]
    if module not in data:
        return {"code": "1"}
    profiles = request.get("profiles") or {}
    configs = [[n, module, entry["key"], entry["value"]]
               for n, entry in enumerate(data[module])
               if all(profiles.get(k) == v for k, v in entry.get("profiles", {}).items())]
    return {"code": "0", "configs": configs}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(status, body, flush=True)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        print("POST", self.path, body, flush=True)
        if urlsplit(self.path).path != "/configs/httpQuery":
            return self.answer(404, "not found", "text/plain")
        try:
            request = json.loads(body)
            request["module"]
        except (ValueError, TypeError, KeyError):
            return self.answer(400, "expected a JSON body with a module", "text/plain")
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)
        self.answer(200, json.dumps(query(request, data)), "application/json")

    def do_GET(self):
        url = urlsplit(self.path)
        print("GET", url.path, " ".join(f"{k}={v}" for k, v in parse_qsl(url.query)), flush=True)
        self.answer(200, "", "text/plain")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"argo stand-in on 127.0.0.1:{PORT}, data {DATA}", flush=True)
    HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
