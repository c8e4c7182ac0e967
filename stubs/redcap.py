#!/usr/bin/env python3
"""Stand-in for a REDCap server's API (REDCap itself can't be had here).

Serves the record export and import that the app calls, as an HTTP POST of a form to /api/, the
body plain or chunked. The project's fields, its data dictionary, are the lines of
redcap_fields.txt beside this file. Records live in memory while it runs.

    python3 stubs/redcap.py --port 8765 --token TOKEN [--token TOKEN ...]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs

KEYS = ("study_id", "redcap_event_name", "redcap_repeat_instrument", "redcap_repeat_instance")

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "redcap_fields.txt")) as f:
    FIELDS = [line.strip() for line in f if line.strip() and not line.startswith("#")]

rows = {}  # (study_id, event, repeat instrument, repeat instance) -> {field: value}
lock = Lock()


def export(records):
    with lock:
        return [dict({field: "" for field in KEYS[1:] + tuple(FIELDS)}, **row)
                for key, row in rows.items() if not records or key[0] in records]


def store(data):
    """Merges each row into the stored one with the same keys; blank values leave stored ones."""
    unknown = {field for row in data for field in row} - set(KEYS) - set(FIELDS)
    if unknown:
        raise ValueError("The following fields were not found in the project: " + ", ".join(sorted(unknown)))
    with lock:
        for row in data:
            values = {field: "" if value is None else str(value) for field, value in row.items()}
            key = tuple(values.get(field, "") for field in KEYS)
            stored = rows.setdefault(key, dict(zip(KEYS, key)))
            stored.update({field: value for field, value in values.items() if value != ""})
    return len(data)


class Api(BaseHTTPRequestHandler):
    tokens = set()

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            if size == 0:
                while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass  # trailers
                return data
            data += self.rfile.read(size)
            self.rfile.readline()

    def answer(self, code, content):
        body = json.dumps(content).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = {key: values[0] for key, values in parse_qs(self.body().decode(), keep_blank_values=True).items()}
        if self.path.rstrip("/") != "/api":
            return self.answer(404, {"error": "no such page"})
        if form.get("token") not in self.tokens:
            return self.answer(403, {"error": "You do not have permissions to use the API"})
        if form.get("content") != "record":
            return self.answer(400, {"error": "The value of the parameter \"content\" is not valid"})
        if "data" not in form:
            records = {value for key, value in form.items() if key.startswith("records[")}
            return self.answer(200, export(records))
        try:
            data = json.loads(form["data"])
            if not isinstance(data, list) or not all(isinstance(row, dict) for row in data):
                raise ValueError("The data being imported is not formatted correctly")
            self.answer(200, {"count": store(data)})
        except ValueError as e:
            self.answer(400, {"error": str(e)})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--token", action="append", default=[], help="an API token it accepts")
    args = parser.parse_args()
    Api.tokens = set(args.token)
    ThreadingHTTPServer(("127.0.0.1", args.port), Api).serve_forever()
