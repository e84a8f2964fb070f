# Stand-in for a user's test server: it answers every GET on localhost:$TESTSERVER_PORT with 200,
# the path and $TESTSERVER_WORKSPACE, and exits after /shutdown.
import os
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = f"{self.path} {os.environ['TESTSERVER_WORKSPACE']}".encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        if self.path == "/shutdown":
            os._exit(0)


HTTPServer(("localhost", int(os.environ["TESTSERVER_PORT"])), Handler).serve_forever()
