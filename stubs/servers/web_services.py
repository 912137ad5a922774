#!/usr/bin/env python3
"""Stand-in for the app's web services (HTTP), answering from the data files beside it.

ChauffeurManWS/ChauffeurService.svc/ DriverLogin, DriverLogout, GetResBookingByID,
InsertCustomerSignature (PNGs kept in signatures/), checkUpdate/<versionCode>; the drivers'
company logos, served from this folder at this server's own address;
ETAssetAudit/Master/GetTaxiParameterSettings; LicenseService/ValidateLicense, a licence server
that always refuses.
Usage: python3 web_services.py [port]
"""
import base64
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
SERVICE = '/ChauffeurManWS/ChauffeurService.svc/'


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


def login(body, host):
    driver = load('drivers.json').get(str(body.get('DriverId')))
    if driver is None:
        return {'responseStatus': 0, 'responseMessage': 'Unknown driver', 'status': False}
    if driver['password'] != body.get('DriverPassword'):
        return {'responseStatus': 0, 'responseMessage': 'Wrong password', 'status': False}
    return {'responseStatus': 3 if driver['sendLocation'] else 1, 'responseMessage': driver['name'],
            'CompanyUno': driver['companyUno'],
            'CompanyLogo': 'http://%s/%s' % (host, driver['logo']) if driver['logo'] else '',
            'VehicleGroupUno': driver['vehicleGroupUno'], 'IsGPSTaximeter': driver['gpsTaximeter'],
            'status': True}


def logout(body):
    known = str(body.get('DriverId')) in load('drivers.json')
    return {'status': known, 'responseMessage': 'Logged out' if known else 'Unknown driver'}


def bookings(query):
    orders = load('orders.json')
    order_id = query.get('orderId', [''])[0]
    if order_id:
        for order in orders:
            if order['orderId'] == order_id:
                return {'OrderUno': int(order_id), 'OrderDispDetails': order['orderDetails']}
        return None
    if query.get('condition', [''])[0] == '1':
        return [o for o in orders if not o['approved']]
    return orders


def signature(body):
    png = base64.b64decode(body.get('signature', ''))
    if not png.startswith(b'\x89PNG'):
        return {'status': False}
    os.makedirs(os.path.join(HERE, 'signatures'), exist_ok=True)
    with open(os.path.join(HERE, 'signatures', '%s.png' % body.get('orderId')), 'wb') as f:
        f.write(png)
    return {'status': True}


def tariffs(body):
    return [t for t in load('tariffs.json') if t['CompanyUno'] == body.get('CompanyUno')
            and t['VehicleGroupUno'] == body.get('VehicleGroupUno')]


def update(version):
    latest = load('version.json')
    return {'isUpdateAvailable': latest['versionCode'] > int(version), 'url': latest['url']}


class Handler(BaseHTTPRequestHandler):
    def reply(self, answer):
        self.send(200 if answer is not None else 404, 'application/json', json.dumps(answer).encode())

    def send(self, code, content_type, data):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path.startswith(SERVICE + 'GetResBookingByID/'):
            self.reply(bookings(parse_qs(url.query, keep_blank_values=True)))
        elif url.path.startswith(SERVICE + 'checkUpdate/'):
            self.reply(update(url.path.rsplit('/', 1)[1]))
        elif url.path[1:] in {d['logo'] for d in load('drivers.json').values()}:
            with open(os.path.join(HERE, url.path[1:]), 'rb') as f:
                self.send(200, 'image/png', f.read())
        else:
            self.reply(None)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        path = urlparse(self.path).path
        routes = {SERVICE + 'DriverLogin': lambda b: login(b, self.headers['Host']),
                  SERVICE + 'DriverLogout': logout,
                  SERVICE + 'InsertCustomerSignature': signature,
                  '/ETAssetAudit/Master/GetTaxiParameterSettings': tariffs,
                  '/LicenseService/ValidateLicense': lambda b: {
                      'Result': False, 'isWifiTetheringReq': False,
                      'Message': 'Licence refused: no licence is issued for this device'}}
        self.reply(routes[path](body) if path in routes else None)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8085
    print('web services stand-in on 127.0.0.1:%d' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
