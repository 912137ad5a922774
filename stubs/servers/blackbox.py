#!/usr/bin/env python3
"""Stand-in for the taximeter black box (TCP): once a meter connects it writes a C4MaxData JSON
object every second, km advancing with the speeds (km/h) given on the command line, one a second,
the last one kept.
Usage: python3 blackbox.py [--port 5130] SPEED [SPEED ...]
"""
import json
import socketserver
import sys
import time


class Meter(socketserver.BaseRequestHandler):
    def handle(self):
        km, tick = 0.0, 0
        while True:
            speed = SPEEDS[min(tick, len(SPEEDS) - 1)]
            km += speed / 3600.0
            tick += 1
            data = {'ign': 1, 'speed': speed, 'km': round(km, 4), 'tick': tick, 'seat': 1}
            try:
                self.request.sendall(json.dumps(data).encode())
            except OSError:
                return
            time.sleep(1)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == '__main__':
    args = sys.argv[1:]
    port = 5130
    if args[:1] == ['--port']:
        port, args = int(args[1]), args[2:]
    SPEEDS = [float(s) for s in args] or [0.0]
    print('black box stand-in on 127.0.0.1:%d' % port, flush=True)
    Server(('127.0.0.1', port), Meter).serve_forever()
