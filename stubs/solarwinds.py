#!/usr/bin/env python3
"""Stand-in for the SolarWinds Information Service (not SolarWinds itself): serves the REST JSON query
endpoint /SolarWinds/InformationService/v3/Json/Query?query=<SWQL> with basic auth, and runs each
query as given on an in-memory SQLite database loaded from solarwinds_data.sql beside this file.
Start: python3 stubs/solarwinds.py --port 17778 --user admin --password secret"""
import argparse, base64, json, os, re, sqlite3
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

QUERY_PATH = "/SolarWinds/InformationService/v3/Json/Query"


class JsonHandler(BaseHTTPRequestHandler):
    """Answers with JSON; the service desk stand-in uses it too."""
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)


class Handler(JsonHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != QUERY_PATH:
            return self.answer(404, {"Message": "no such endpoint " + url.path})
        if self.headers.get("Authorization") != self.server.auth:
            return self.answer(401, {"Message": "Access denied"})
        query = parse_qs(url.query).get("query", [""])[0]
        # A dotted SWQL entity name such as Orion.Nodes is one SQLite table: quote it.
        query = re.sub(r'(?i)\bFROM\s+([\w.]+)', r'FROM "\1"', query)
        try:
            cursor = self.server.db.execute(query)
        except sqlite3.Error as error:
            return self.answer(400, {"Message": str(error)})
        columns = [column[0] for column in cursor.description]
        self.answer(200, {"results": [dict(zip(columns, row)) for row in cursor.fetchall()]})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=17778)
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "solarwinds_data.sql"))
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.auth = "Basic " + base64.b64encode(f"{args.user}:{args.password}".encode()).decode()
    server.db = sqlite3.connect(":memory:")
    with open(args.data) as data:
        server.db.executescript(data.read())
    server.serve_forever()


if __name__ == "__main__":
    main()
