#!/usr/bin/env python3
"""Stand-in for the dispatch server (TCP). Messages are "^" + fields joined by "|" + "!".

^0001|cmdId|0|813|1|deviceId|!  is answered ^0002|cmdId|1|! when deviceId is in devices.txt,
else ^0002|cmdId|0|!. Every other message with a command id is logged and acked ^0023|cmdId|!;
1124 and 1115 are only logged. Each line typed at the console is sent to every connected device.
Usage: python3 dispatch_server.py [port]
"""
import os
import socketserver
import sys
import threading

HERE = os.path.dirname(os.path.abspath(__file__))
LOGGED_ONLY = ('1124', '1115')
clients = []
lock = threading.Lock()


def devices():
    with open(os.path.join(HERE, 'devices.txt')) as f:
        return {line.strip() for line in f if line.strip()}


def answer(message):
    fields = message.split('|')
    code = fields[0]
    cmd_id = fields[1] if len(fields) > 1 else ''
    if code == '0001':
        valid = len(fields) > 5 and fields[5] in devices()
        return '^0002|%s|%d|!' % (cmd_id, 1 if valid else 0)
    if code in LOGGED_ONLY or not cmd_id:
        return None
    return '^0023|%s|!' % cmd_id


class Device(socketserver.BaseRequestHandler):
    def handle(self):
        with lock:
            clients.append(self.request)
        pending = ''
        try:
            while True:
                data = self.request.recv(4096)
                if not data:
                    break
                pending += data.decode('utf-8', 'replace')
                while '!' in pending:
                    message, pending = pending.split('!', 1)
                    message = message[message.find('^') + 1:].rstrip('|')
                    print('received', message, flush=True)
                    reply = answer(message)
                    if reply:
                        self.request.sendall(reply.encode())
        finally:
            with lock:
                clients.remove(self.request)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5120
    server = Server(('127.0.0.1', port), Device)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print('dispatch stand-in on 127.0.0.1:%d' % port, flush=True)
    for line in sys.stdin:
        line = line.strip()
        if line:
            with lock:
                for client in clients:
                    client.sendall(line.encode())
            print('sent', line, flush=True)
    threading.Event().wait()


if __name__ == '__main__':
    main()
