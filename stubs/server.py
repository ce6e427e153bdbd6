#!/usr/bin/env python3
"""Stand-in for the taxi backend and the directions service (see README, "Stand-ins").

Serves TaxiApi's calls and /directions/json on 127.0.0.1, standard library only. The calls that
it serves come from a JSON file (stubs/calls.json); every answer is computed from that file and
from what the app has sent since the server started.

    python3 stubs/server.py stubs/calls.json [port]
"""
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

EARTH_RADIUS_KM = 6371.0
SPEED_KMH = 20.0  # a tuk-tuk in town
POST_ACTIONS = ("accept_call", "accept_request", "cancel_request", "send_location", "upload_route")


def distance_km(a, b):
    lat1, lng1, lat2, lng2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 2 * EARTH_RADIUS_KM * math.asin(math.sqrt(h))


def path_km(points):
    return sum(distance_km(a, b) for a, b in zip(points, points[1:]))


def encode_polyline(points):
    out, last = [], (0, 0)
    for point in points:
        now = (round(point[0] * 1e5), round(point[1] * 1e5))
        for value in (now[0] - last[0], now[1] - last[1]):
            value = ~(value << 1) if value < 0 else value << 1
            while value >= 0x20:
                out.append(chr((0x20 | (value & 0x1f)) + 63))
                value >>= 5
            out.append(chr(value + 63))
        last = now
    return "".join(out)


def directions(origin, destination):
    """A route along the latitude first, then the longitude, as town streets run, in two steps."""
    corner = (destination[0], origin[1])
    steps, legs_km = [], 0.0
    for start, end in ((origin, corner), (corner, destination)):
        points = [(start[0] + (end[0] - start[0]) * i / 10, start[1] + (end[1] - start[1]) * i / 10) for i in range(11)]
        km = path_km(points)
        legs_km += km
        distance, duration = measure(km)
        steps.append({"distance": distance, "duration": duration, "polyline": {"points": encode_polyline(points)}})
    distance, duration = measure(legs_km)
    return {"status": "OK", "routes": [{"legs": [{"distance": distance, "duration": duration, "steps": steps}]}]}


def measure(km):
    seconds = round(km / SPEED_KMH * 3600)
    return ({"text": "%.1f km" % km, "value": round(km * 1000)},
            {"text": "%d mins" % max(1, round(seconds / 60)), "value": seconds})


class Backend:
    def __init__(self, calls):
        self.calls = {str(call["id"]): call for call in calls}
        self.accepted_by, self.picked_up, self.cancelled = {}, set(), {}
        self.locations, self.routes = {}, {}

    def accept_call(self, form):
        call = self.calls.get(form["id"])
        if call is None:
            return {"status": "2"}
        owner = self.accepted_by.setdefault(form["id"], form["token"])
        return dict(self.taxi(call), status="0" if owner == form["token"] else "1")

    def accept_request(self, form):
        if form["id"] not in self.accepted_by:
            return {"status": "1"}
        self.picked_up.add(form["id"])
        return {"status": "0"}

    def cancel_request(self, form):
        if self.accepted_by.pop(form["id"], None) is None:
            return {"status": "1"}
        self.cancelled[form["id"]] = form["reason"]
        return {"status": "0"}

    def send_location(self, form):
        self.locations.setdefault(form["trip_id"], []).append((float(form["lat"]), float(form["lng"])))
        return {"status": "0"}

    def upload_route(self, form):
        pairs = [p.split(",") for p in form["path"].split("#") if p]
        self.routes[form["trip_id"]] = [(float(lat), float(lng)) for lat, lng in pairs]
        return {"status": "0"}

    def payment_details(self, query):
        call = self.calls.get(query["trip_id"])
        if call is None or query["trip_id"] not in self.routes:
            return {"status": "1"}
        km = path_km(self.routes[query["trip_id"]])
        price = km * call["rate"]
        promo = min(call.get("promo", 0.0), price)
        return {"status": "0", "totalPrice": "%.2f" % (price - promo), "totalDistance": "%.2f" % km,
                "promoAmount": "%.2f" % promo, "currency": call["currency"]}

    @staticmethod
    def taxi(call):
        keys = ("id", "name", "phone", "photo", "latitude", "longitude", "pickupLat", "pickupLng", "destLat", "destLng")
        return {key: call.get(key) for key in keys}


def handler(backend):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            if url.path == "/directions/json":
                origin, destination = ([float(x) for x in query[k].split(",")] for k in ("origin", "destination"))
                self.answer(directions(origin, destination))
            elif url.path == "/payment_details":
                self.answer(backend.payment_details(query))
            else:
                self.send_error(404)

        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
            name = urlparse(self.path).path.strip("/")
            if name not in POST_ACTIONS:
                self.send_error(404)
            else:
                self.answer(getattr(backend, name)(form))

        def answer(self, body):
            data = json.dumps(body).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        backend = Backend(json.load(f))
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8090
    print("serving on http://127.0.0.1:%d/" % port)
    ThreadingHTTPServer(("127.0.0.1", port), handler(backend)).serve_forever()
