#!/usr/bin/env python3
"""Stand-in for the map server that the app talks to (http://mapserver.example/ and
http://maps-host.example/), which can't be had. Python 3 standard library only.

It keeps its users, sessions, items and pictures in the data folder given at its start:
  users.json, sessions.json      written by the server
  panoramas.json, markers.json,  lists of items in the shapes the app downloads, each with the
  mapoverlays.json               owner's name and e-mail (owner, ownerEmail); may be seeded
  panoimage/, markerpics/, maps/ the pictures, served by name; uploads are written there too

Usage: python3 stubs/mapserver.py DATA_FOLDER [--host 127.0.0.1] [--port 80]
"""
import argparse
import hashlib
import json
import math
import os
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# service -> (file of its items, key of the downloaded list, folder of its pictures)
SERVICES = {
    'panoramas': ('panoramas.json', 'panoramas', 'panoimage'),
    'markers': ('markers.json', 'idmarkers', 'markerpics'),
    'mapoverlays': ('mapoverlays.json', 'mapoverlays', 'maps'),
}
PICTURE_FOLDERS = {folder for _, _, folder in SERVICES.values()}
DEFAULT_LIMIT = 25


class Store:
    """The data folder; one lock keeps the JSON files consistent."""

    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        for name in PICTURE_FOLDERS:
            os.makedirs(os.path.join(folder, name), exist_ok=True)

    def load(self, name, empty):
        try:
            with open(os.path.join(self.folder, name), encoding='utf-8') as f:
                return json.load(f)
        except FileNotFoundError:
            return empty

    def save(self, name, value):
        path = os.path.join(self.folder, name)
        with open(path + '.tmp', 'w', encoding='utf-8') as f:
            json.dump(value, f, indent=1)
        os.replace(path + '.tmp', path)


def password_hash(email, password):
    return hashlib.sha256((email + ':' + password).encode()).hexdigest()


def distance(item, lat, lon):
    """Great-circle distance in metres from lat/lon to the item."""
    if 'anchor' in item:
        ilat, ilon = float(item['anchor'][0]), float(item['anchor'][1])
    else:
        ilat, ilon = float(item['position']['lat']), float(item['position']['lon'])
    p1, p2 = math.radians(lat), math.radians(ilat)
    dp, dl = p2 - p1, math.radians(ilon - lon)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(min(1.0, a)))


def from_upload(service, sent, item):
    """Copies the fields of an item as the app uploads it (Gson) into its stored shape."""
    pos = sent.get('position') or {}
    if service == 'mapoverlays':
        if pos:
            item['anchor'] = [pos['latitude'], pos['longitude']]
        for key, stored in (('width', 'width'), ('height', 'height'), ('bearing', 'mapBearing')):
            if key in sent:
                item[stored] = sent[key]
        return item
    if pos:
        item['position'] = {'lat': pos['latitude'], 'lon': pos['longitude']}
    fields = {'markers': ('angle', 'altitude', 'width', 'metaioid'),
              'panoramas': ('angle', 'cameraAlt', 'pitch')}[service]
    for key in fields:
        if key in sent:
            item[key] = sent[key]
    if service == 'panoramas':
        if 'panoCenter' in sent:
            item['angleOffset'] = sent['panoCenter']
        if 'type' in sent:
            item['status'] = sent['type'].lower()
        if 'neighbors' in sent:
            item['neighbors'] = [{'id': n['id'], 'position': n['position']} for n in sent['neighbors']]
        item.setdefault('neighbors', [])
    return item


def parse_multipart(content_type, body):
    """Returns {name: (filename or None, bytes)} of a multipart/form-data body."""
    match = re.search(r'boundary="?([^";]+)"?', content_type)
    if not match:
        raise ValueError('no boundary')
    parts = {}
    for chunk in body.split(b'--' + match.group(1).encode())[1:]:
        if chunk.startswith(b'--'):
            break
        head, _, data = chunk.partition(b'\r\n\r\n')
        head = head.decode('utf-8', 'replace')
        name = re.search(r'\bname="([^"]*)"', head)
        filename = re.search(r'\bfilename="([^"]*)"', head)
        if name:
            parts[name.group(1)] = (filename.group(1) if filename else None, data[:-2])
    return parts


class Handler(BaseHTTPRequestHandler):
    store = None

    def answer(self, code, body, content_type='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, code, message):
        self.answer(code, {'status': 'error', 'error': message})

    def route(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split('/') if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        return parts, query

    def user(self, query):
        """The signed-in user of a request, or None."""
        sessions = self.store.load('sessions.json', {})
        token = query.get('userToken')
        if not token or sessions.get(query.get('sessionId', '')) != token:
            return None
        for email, user in self.store.load('users.json', {}).items():
            if user['userToken'] == token:
                return dict(user, email=email)
        return None

    def do_GET(self):
        parts, query = self.route()
        with self.store.lock:
            if len(parts) == 2 and parts[0] in PICTURE_FOLDERS:
                return self.picture(parts[0], parts[1])
            if len(parts) != 1:
                return self.error(404, 'unknown service')
            if parts[0] in ('login', 'signup'):
                return self.login(query, parts[0] == 'signup')
            if parts[0] == 'logout':
                return self.logout(query)
            if parts[0] in SERVICES:
                return self.download(parts[0], query)
            return self.error(404, 'unknown service')

    def do_POST(self):
        parts, query = self.route()
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        with self.store.lock:
            if len(parts) != 1 or parts[0] not in SERVICES:
                return self.error(404, 'unknown service')
            return self.upload(parts[0], query, body)

    def picture(self, folder, name):
        path = os.path.join(self.store.folder, folder, name)
        if name.startswith('.') or not os.path.isfile(path):
            return self.error(404, 'no such picture')
        with open(path, 'rb') as f:
            self.answer(200, f.read(), 'image/png' if name.endswith('.png') else 'image/jpeg')

    def login(self, query, signup):
        email, password = query.get('mail', ''), query.get('passw', '')
        users = self.store.load('users.json', {})
        if not email or not password or (signup and not query.get('name')):
            return self.answer(200, {'status': 'error', 'error': 'missing fields'})
        if signup:
            if email in users:
                return self.answer(200, {'status': 'error', 'error': 'e-mail already registered'})
            users[email] = {'name': query['name'], 'password': password_hash(email, password),
                            'userToken': secrets.token_hex(16), 'super': False}
            self.store.save('users.json', users)
        user = users.get(email)
        if user is None or user['password'] != password_hash(email, password):
            return self.answer(200, {'status': 'error', 'error': 'wrong e-mail or password'})
        sessions = self.store.load('sessions.json', {})
        session_id = secrets.token_hex(16)
        sessions[session_id] = user['userToken']
        self.store.save('sessions.json', sessions)
        self.answer(200, {'status': 'success', 'sessionId': session_id, 'userToken': user['userToken'],
                          'owner': user['name'], 'super': user['super']})

    def logout(self, query):
        token = query.get('userId', '')
        sessions = self.store.load('sessions.json', {})
        kept = {s: t for s, t in sessions.items() if t != token}
        if not token or len(kept) == len(sessions):
            return self.answer(200, {'status': 'error', 'error': 'not signed in'})
        self.store.save('sessions.json', kept)
        self.answer(200, {'status': 'success', 'userToken': token})

    def download(self, service, query):
        user = self.user(query)
        if user is None:
            return self.error(403, 'invalid session')
        try:
            limit = int(query.get('limit', DEFAULT_LIMIT))
            items = self.store.load(SERVICES[service][0], [])
            if 'lat' in query and 'lon' in query:
                lat, lon = float(query['lat']), float(query['lon'])
                items.sort(key=lambda item: distance(item, lat, lon))
        except ValueError:
            return self.error(400, 'bad limit or location')
        for item in items:
            item['editable'] = user['super'] or item.get('ownerEmail') == user['email']
        self.answer(200, {'status': 'success', SERVICES[service][1]: items[:max(limit, 0)]})

    def upload(self, service, query, body):
        user = self.user(query)
        if user is None:
            return self.error(403, 'invalid session')
        picture = None
        try:
            if query.get('img') == '1':
                fields = parse_multipart(self.headers.get('Content-Type', ''), body)
                sent = json.loads(fields['file_data'][1].decode('utf-8'))
                picture = fields['uploaded_file']
            else:
                sent = json.loads(parse_qs(body.decode('utf-8'))['file_data'][0])
            item_id = str(sent['id'])
        except (KeyError, ValueError):
            return self.error(400, 'bad upload')
        file_name, _, folder = SERVICES[service]
        items = self.store.load(file_name, [])
        item = next((i for i in items if str(i['id']) == item_id), None)
        if item is None:
            item = {'id': item_id, 'owner': user['name'], 'ownerEmail': user['email']}
            items.append(item)
        elif not user['super'] and item.get('ownerEmail') != user['email']:
            return self.error(403, 'not the owner')
        try:
            from_upload(service, sent, item)
        except (KeyError, TypeError, AttributeError):
            return self.error(400, 'bad item')
        if picture is not None:
            ext = os.path.splitext(picture[0] or '')[1] or '.jpg'
            name = '%s-%s%s' % (re.sub(r'[^\w-]', '_', item_id), hashlib.sha1(picture[1]).hexdigest()[:10], ext)
            with open(os.path.join(self.store.folder, folder, name), 'wb') as f:
                f.write(picture[1])
            item['path'] = folder + '/' + name
        self.store.save(file_name, items)
        self.answer(200, {'status': 'success', 'id': item_id})

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('data')
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=80)
    args = parser.parse_args()
    Handler.store = Store(args.data)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
