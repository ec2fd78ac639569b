#!/usr/bin/env python3
"""Stand-in for the netZcore cloud print service (outside the project) that the agent's cloud
threads call: CloudConnectorThread, CloudJobDAThread, HandleCloudPDFFileThread (and the unused
ZcorePrintApiClient / ClientHelper.handleSecureSpoolFile). It serves only what a run put into it.

URLs the code builds from a mobile service account's baseURL (use baseURL=localhost:PORT):
  POST https://<baseURL>/netZcom/rest/v4/gtx/printjobs/allnew   multipart fields LastJobKey, Host,
       Application, Build; headers VendorId, Credential, Password, DeviceId, SiteId, Server, Build,
       Connector  ->  {"Authorized": bool, "Note": str, "PrintJobs": [job, ...]}
  HEAD, GET https://<baseURL>/patron/cloudjob/PTJ<JobID>_<FileName>   (200 with the file, else 404)
  HEAD, GET https://<baseURL>:7779/Jobs/PTJ<JobID>_<FileName>   (ZcorePrintApiClient, which nothing
       calls; it would need baseURL=localhost and this stub started on ports 443 7779)
Admin, on the same port(s):
  POST /admin/devices  {"DeviceId", "VendorId", "Credential", "Password", "SiteId"}: a device that may
       fetch; the headers must equal the fields given. Unknown device or mismatch: Authorized false.
  POST /admin/jobs     {"JobID": int, "FileName", "UserName", "DeviceId", "PassCode", "Copies",
       "Duplex", "Color", "PageRange", "PageCount", "PrinterVendor", "PDFOnly"}: a pending job, listed
       to its DeviceId (to every device when none) while JobID > the LastJobKey sent.
  PUT  /admin/jobs/<JobID>/file   raw body: the job's file, kept as DIR/files/PTJ<JobID>_<FileName>
  PUT  /admin/files/<name>        raw body kept as DIR/files/<name> (files may also be dropped there)
  DELETE /admin/jobs/<JobID>; GET /admin/jobs (with listed/downloads counts); GET /admin/requests
       (every request the program sent: method, path, headers, form fields, status);
       POST /admin/reset (forgets all and empties DIR/files)
Start: python3 stubs/cloudprint/cloudprint_stub.py [PORT ...] [--plain] [--dir DIR] [--host NAME]
  Default port 7790, DIR $TMPDIR/cloudprint-stub, NAME localhost. The code hard-wires https, so the
  stub serves TLS with a self-signed certificate for NAME that openssl makes in DIR when missing;
  with keytool it also writes DIR/truststore.p12 (password changeit) for the program's JVM:
  -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
"""
import argparse, json, os, re, shutil, ssl, subprocess, sys, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

LIST_PATH = "/netZcom/rest/v4/gtx/printjobs/allnew"
FILE_PATHS = ("/patron/cloudjob/", "/Jobs/")
INTS, FLAGS = ("JobID", "PageCount"), ("Duplex", "Color", "PDFOnly")
lock = threading.RLock()
state = {"devices": {}, "jobs": {}, "requests": []}
files_dir = None


def job_fields(body):
    """The job as the client casts it: JobID, PageCount numbers; Copies and the flags strings."""
    job = {}
    for k, v in body.items():
        if v is None or k in ("listed", "downloads"):
            continue
        if k in INTS:
            job[k] = int(v)
        elif k in FLAGS:
            job[k] = "true" if str(v).lower() == "true" else "false"
        else:
            job[k] = str(v)
    if "JobID" not in job or "FileName" not in job:
        raise ValueError("JobID and FileName are required")
    return job


def form_fields(ctype, body):
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    fields = {}
    for part in body.split(b"--" + m.group(1).encode())[1:] if m else []:
        head, _, value = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            fields[name.group(1).decode()] = value[:-2].decode("utf-8", "replace") \
                if value.endswith(b"\r\n") else value.decode("utf-8", "replace")
    return fields


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, data=b"", ctype="application/json", record=None, head=False):
        if isinstance(data, (dict, list)):
            data = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if not head:
            self.wfile.write(data)
        if record is not None:
            record["status"] = status
            with lock:
                state["requests"].append(record)

    def record(self, **extra):
        return dict(time=time.strftime("%Y-%m-%dT%H:%M:%S"), method=self.command, path=self.path,
                    client=self.client_address[0], headers=dict(self.headers.items()), **extra)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        path = urlsplit(self.path).path
        if path in ("/admin/jobs", "/admin/requests"):
            with lock:
                data = json.dumps(sorted(state["jobs"].values(), key=lambda j: j["JobID"])
                                  if path == "/admin/jobs" else state["requests"])
            return self.send(200, data.encode())
        prefix = next((p for p in FILE_PATHS if path.startswith(p)), None)
        if prefix is None:
            return self.send(404, {"error": "no such path"})
        name = unquote(path[len(prefix):])
        file = os.path.join(files_dir, name)
        rec = self.record(file=name)
        if "/" in name or name.startswith(".") or not os.path.isfile(file):
            return self.send(404, {"error": "no such file"}, record=rec, head=head)
        with open(file, "rb") as f:
            data = f.read()
        with lock:
            for job in state["jobs"].values():
                if not head and name.startswith("PTJ%d_" % job["JobID"]):
                    job["downloads"] += 1
        ctype = "application/pdf" if name.lower().endswith(".pdf") else "application/octet-stream"
        self.send(200, data, ctype, record=rec, head=head)

    def do_POST(self):
        path, data = urlsplit(self.path).path, self.body()
        try:
            if path == LIST_PATH:
                return self.list_jobs(data)
            if path == "/admin/reset":
                with lock:
                    state.update(devices={}, jobs={}, requests=[])
                    for name in os.listdir(files_dir):
                        os.remove(os.path.join(files_dir, name))
                return self.send(200, {"reset": True})
            body = json.loads(data or b"{}")
            if path == "/admin/devices":
                with lock:
                    state["devices"][str(body["DeviceId"])] = {k: str(v) for k, v in body.items()}
                return self.send(200, body)
            if path == "/admin/jobs":
                job = dict(job_fields(body), listed=0, downloads=0)
                with lock:
                    state["jobs"][job["JobID"]] = job
                return self.send(200, job)
        except (ValueError, KeyError, TypeError) as ex:
            return self.send(400, {"error": str(ex)})
        self.send(404, {"error": "no such path"})

    def list_jobs(self, data):
        fields = form_fields(self.headers.get("Content-Type"), data)
        rec = self.record(fields=fields)
        device_id = self.headers.get("DeviceId") or ""
        answer = {"Authorized": False, "Note": "Unable to validate the requester"}
        with lock:
            device = state["devices"].get(device_id)
            if device is not None and all(self.headers.get(k) == v for k, v in device.items()):
                last = int(fields.get("LastJobKey") or 0)
                jobs = [j for _, j in sorted(state["jobs"].items())
                        if j["JobID"] > last and j.get("DeviceId", device_id) == device_id]
                for j in jobs:
                    j["listed"] += 1
                answer = {"Authorized": True, "Note": "Getting Print Jobs", "PrintJobs": [
                    {k: v for k, v in j.items() if k not in ("DeviceId", "listed", "downloads")}
                    for j in jobs]}
        self.send(200, answer, record=rec)

    def do_PUT(self):
        path, data = urlsplit(self.path).path, self.body()
        m = re.fullmatch(r"/admin/jobs/(\d+)/file", path)
        with lock:
            job = state["jobs"].get(int(m.group(1))) if m else None
        if m and job is None:
            return self.send(404, {"error": "no such job"})
        name = "PTJ%d_%s" % (job["JobID"], job["FileName"]) if job else \
            unquote(path[len("/admin/files/"):]) if path.startswith("/admin/files/") else ""
        if not name or "/" in name or name.startswith("."):
            return self.send(404, {"error": "no such path"})
        with open(os.path.join(files_dir, name), "wb") as f:
            f.write(data)
        self.send(200, {"file": name, "bytes": len(data)})

    def do_DELETE(self):
        m = re.fullmatch(r"/admin/jobs/(\d+)", urlsplit(self.path).path)
        with lock:
            job = state["jobs"].pop(int(m.group(1)), None) if m else None
        self.send(200 if job else 404, job or {"error": "no such job"})


def tls_context(folder, host):
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    if not os.path.isfile(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "825",
                        "-subj", "/CN=" + host, "-addext", "subjectAltName=DNS:" + host,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        store = os.path.join(folder, "truststore.p12")
        if shutil.which("keytool"):
            if os.path.exists(store):
                os.remove(store)
            subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "cloudprint-stub",
                            "-file", cert, "-keystore", store, "-storetype", "PKCS12",
                            "-storepass", "changeit"], check=True, capture_output=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    return ctx


def main():
    global files_dir
    ap = argparse.ArgumentParser(description="Stand-in for the netZcore cloud print service")
    ap.add_argument("ports", nargs="*", type=int, default=[7790])
    ap.add_argument("--plain", action="store_true", help="plain HTTP instead of TLS")
    ap.add_argument("--dir", default=os.path.join(tempfile.gettempdir(), "cloudprint-stub"))
    ap.add_argument("--host", default="localhost", help="host name in the certificate")
    ap.add_argument("--bind", default="localhost")
    args = ap.parse_args()
    files_dir = os.path.join(args.dir, "files")
    os.makedirs(files_dir, exist_ok=True)
    ctx = None if args.plain else tls_context(args.dir, args.host)
    servers = []
    for port in args.ports:
        server = ThreadingHTTPServer((args.bind, port), Handler)
        if ctx:
            server.socket = ctx.wrap_socket(server.socket, server_side=True,
                                            do_handshake_on_connect=False)
        servers.append(server)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("cloud print stand-in on %s port(s) %s, files in %s%s" % (
        "http" if args.plain else "https", args.ports, files_dir,
        "" if args.plain else ", trust store " + os.path.join(args.dir, "truststore.p12")),
        file=sys.stderr, flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
