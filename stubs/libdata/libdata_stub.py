#!/usr/bin/env python3
"""Stand-in for the LibData server (outside the project) that maps a workstation to the user logged
in there. WebClientMessageServlet and PrintJobManager call it at the libdata.url setting:
  GET <libdata.url>computer_api/get_user_for_computer/<workstation name or IP>
      -> 200 {"data": {"id": "<user>", "computer_name": "<name>"}} for a computer a run put here,
         404 {"error": ...} otherwise (the code then keeps its own user name).
Admin:
  PUT    /admin/computers/<workstation>  {"id": "<user>", "computer_name": "<name>"} (name defaults
         to the workstation); DELETE /admin/computers/<workstation>; GET /admin/computers
  GET    /admin/requests  every lookup the program sent (time, path, workstation, headers, status)
  POST   /admin/reset     forgets computers and requests
Start: python3 stubs/libdata/libdata_stub.py [PORT]   (default 7780, plain HTTP, as in
  home/gtx.properties: libdata.url=http://localhost:7780/)
"""
import json, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

LOOKUP = "/computer_api/get_user_for_computer/"
ADMIN = "/admin/computers/"
lock = threading.Lock()
computers, requests = {}, []


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, data):
        body = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        if path.startswith(LOOKUP):
            workstation = unquote(path[len(LOOKUP):])
            with lock:
                found = computers.get(workstation)
                requests.append(dict(time=time.strftime("%Y-%m-%dT%H:%M:%S"), path=self.path,
                                     workstation=workstation, headers=dict(self.headers.items()),
                                     client=self.client_address[0], status=200 if found else 404))
            return self.send(200, {"data": found}) if found else \
                self.send(404, {"error": "no user for computer " + workstation})
        with lock:
            data = dict(computers) if path == "/admin/computers" else list(requests)
        if path in ("/admin/computers", "/admin/requests"):
            return self.send(200, data)
        self.send(404, {"error": "no such path"})

    def do_PUT(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not path.startswith(ADMIN) or len(path) == len(ADMIN):
            return self.send(404, {"error": "no such path"})
        workstation = unquote(path[len(ADMIN):])
        try:
            given = json.loads(body or b"{}")
            entry = {"id": str(given["id"]),
                     "computer_name": str(given.get("computer_name") or workstation)}
        except (ValueError, KeyError, TypeError, AttributeError) as ex:
            return self.send(400, {"error": "body needs {\"id\": user}: %s" % ex})
        with lock:
            computers[workstation] = entry
        self.send(200, entry)

    def do_DELETE(self):
        path = urlsplit(self.path).path
        with lock:
            entry = computers.pop(unquote(path[len(ADMIN):]), None) if path.startswith(ADMIN) else None
        self.send(200 if entry else 404, entry or {"error": "no such computer"})

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlsplit(self.path).path != "/admin/reset":
            return self.send(404, {"error": "no such path"})
        with lock:
            computers.clear()
            requests.clear()
        self.send(200, {"reset": True})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 7780
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("LibData stand-in on http://localhost:%d/" % port, file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
