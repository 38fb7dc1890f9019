#!/usr/bin/env python3
"""Stand-in for the service desk's REST API (not the service desk itself): /api/v3/<collection>
with the input_data parameter and the API key in the authtoken header. GET lists a collection,
filtered by list_info.search_fields; POST adds the one record of the body under a new id; PUT
merges the body's record into the stored one with the same id. Collections start from
servicedesk_data.json beside this file and live in memory.
Start: python3 stubs/servicedesk.py --port 8080 --api-key sdp-key"""
import argparse, itertools, json, os
from http.server import HTTPServer
from urllib.parse import parse_qs, urlsplit

from solarwinds import JsonHandler


class Handler(JsonHandler):
    def failure(self, status, message):
        self.answer(status, {"response_status": {"status": "failed", "messages": [{"message": message}]}})

    def request_data(self):
        """Gives the collection named by the path and the decoded input_data, or None after an error answer."""
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) != 3 or parts[:2] != ["api", "v3"]:
            return self.failure(404, "no such endpoint " + url.path)
        if self.headers.get("authtoken") != self.server.api_key:
            return self.failure(401, "invalid authtoken")
        form = url.query if self.command == "GET" else self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        try:
            return parts[2], json.loads(parse_qs(form).get("input_data", ["{}"])[0])
        except ValueError as error:
            return self.failure(400, "input_data is not JSON: %s" % error)

    def do_GET(self):
        request = self.request_data()
        if request:
            collection, data = request
            search = data.get("list_info", {}).get("search_fields", {})
            records = [record for record in self.server.collections.get(collection, [])
                       if all(str(value).lower() in str(record.get(key, "")).lower() for key, value in search.items())]
            self.answer(200, {collection: records})

    def one_record(self):
        """Gives the collection, the body's key and its record, or None after an error answer."""
        request = self.request_data()
        if request:
            collection, data = request
            if len(data) == 1:
                return (collection,) + next(iter(data.items()))
            self.failure(400, "input_data must hold one record")

    def do_POST(self):
        request = self.one_record()
        if request:
            collection, key, record = request
            record = dict(record, id=str(next(self.server.ids)))
            self.server.collections.setdefault(collection, []).append(record)
            self.answer(201, {key: record})

    def do_PUT(self):
        request = self.one_record()
        if request:
            collection, key, record = request
            for stored in self.server.collections.get(collection, []):
                if stored["id"] == str(record.get("id")):
                    stored.update(record)
                    return self.answer(200, {key: stored})
            self.failure(404, "no %s with id %s" % (collection, record.get("id")))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "servicedesk_data.json"))
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.api_key = args.api_key
    with open(args.data) as data:
        server.collections = json.load(data)
    server.ids = itertools.count(1000)
    server.serve_forever()


if __name__ == "__main__":
    main()
