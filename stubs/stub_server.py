#!/usr/bin/env python3
# Stand-in, for local runs and tests, for the Radio Browser JSON API, the radio
# stations' ICY streams, the Internet Archive's advanced search / metadata /
# download API, and plain media files. Media are generated sound: WAV, 16-bit PCM
# mono 8000 Hz, a sine tone whose frequency depends on the name. Data: data.json;
# returned URLs are built from the Host header.
# Usage: python3 stubs/stub_server.py [PORT]   (default 8765, binds 127.0.0.1)
import json, math, os, re, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')))
STATIONS = {s['id']: s for s in DATA['stations']}
ITEMS = {i['identifier']: i for i in DATA['items']}
CC = {'France': 'FR', 'Belgium': 'BE', 'United States': 'US'}
RATE, METAINT = 8000, 8000  # samples/s (= 16000 bytes/s); ICY metadata interval


def tone(name):
    # one second of PCM; the frequency is an integer, so it loops seamlessly
    f = 220 + zlib.crc32(name.encode()) % 660
    return struct.pack(f'<{RATE}h', *(int(9000 * math.sin(2 * math.pi * f * i / RATE)) for i in range(RATE)))


def wav_header(n):
    return struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 36 + n, b'WAVE', b'fmt ', 16, 1, 1,
                       RATE, RATE * 2, 2, 16, b'data', n)


def wav(name, seconds):
    n = int(seconds * RATE) * 2
    return wav_header(n) + (tone(name) * (n // (RATE * 2) + 1))[:n]


def png(name):
    rgb = zlib.crc32(name.encode()).to_bytes(4, 'big')[1:]
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + rgb * 16) * 16)) + chunk(b'IEND', b''))


def doc(i):
    return {k: i[k] for k in ('identifier', 'title', 'creator')}


def file_title(name):
    s = re.sub(r'[_-]', ' ', re.sub(r'^[\d_ -]+|\.\w+$', '', name))  # 01_maple_leaf.wav -> Maple leaf
    return s[:1].upper() + s[1:]


class Handler(BaseHTTPRequestHandler):
    log_message = lambda *args: None  # quiet

    def do_GET(self):
        try:
            self.route()
        except OSError:  # client went away
            pass
        except ValueError:  # a bad number in the request
            self.send(400, b'bad request', 'text/plain')

    do_HEAD = do_GET

    def head(self, code, ctype, *headers):  # status + headers; True if a body should follow
        self.send_response(code)
        for k, v in (('Content-Type', ctype),) + headers:
            self.send_header(k, str(v))
        self.end_headers()
        return self.command != 'HEAD'

    def send(self, code, body, ctype, *headers):
        if self.head(code, ctype, ('Content-Length', len(body)), *headers):
            self.wfile.write(body)

    def json(self, obj):
        self.send(200, json.dumps(obj).encode(), 'application/json')

    def route(self):
        u = urlsplit(self.path)
        p = [unquote(x) for x in u.path.strip('/').split('/')]
        self.q = q = {k: v[-1] for k, v in parse_qs(u.query).items()}
        n = len(p)
        if p[:2] == ['json', 'stations'] and n == 4:
            kind, a, ss = p[2], p[3].lower(), STATIONS.values()
            if kind == 'topclick':
                return self.stations(ss, 'clickcount', True, int(a))
            if kind == 'bytag':
                return self.stations([s for s in ss if any(a in t for t in s['tags'].split(','))], 'name')
            if kind == 'byname':
                return self.stations([s for s in ss if a in s['name'].lower()], 'clickcount', True)
        elif p[0] == 'stream' and n == 2 and p[1] in STATIONS:
            return self.stream(STATIONS[p[1]])
        elif p == ['advancedsearch.php']:
            return self.search()
        elif p[0] == 'metadata' and n == 2:
            return self.metadata(ITEMS.get(p[1]))
        elif p[0] == 'download' and n == 3 and p[1] in ITEMS:
            f = [f for f in ITEMS[p[1]]['files'] if f['name'] == p[2]]
            if f:
                return self.send_wav(f[0]['name'], f[0]['seconds'])
        elif p[:2] == ['services', 'img'] and n == 3 or p[0] == 'img' and n == 2 and p[1].endswith('.png'):
            return self.send(200, png(p[-1]), 'image/png')
        elif p[0] == 'media' and n == 2 and p[1]:
            return self.send_wav(p[1], float(q.get('seconds', 5)), int(float(q.get('rate', 0))))
        self.send(404, b'not found', 'text/plain')

    # --- Radio Browser ---
    def stations(self, ss, order, reverse=False, limit=None):  # honours ?order=clickcount|name&reverse&limit
        q, h = self.q, self.headers.get('Host', '127.0.0.1')
        order, reverse = q.get('order', order), q.get('reverse', str(reverse).lower()) == 'true'
        ss = sorted(ss, key=lambda s: s['clickcount'] if order == 'clickcount' else s['name'].lower(),
                    reverse=reverse)[:int(q.get('limit', 100000)) if limit is None else limit]
        self.json([dict(stationuuid=s['id'], name=s['name'], url=u, url_resolved=u, homepage=f'http://{h}/',
                        favicon=f'http://{h}/img/{s["id"]}.png', tags=s['tags'], country=s['country'],
                        countrycode=CC.get(s['country'], ''), codec='WAV', bitrate=128, clickcount=s['clickcount'])
                   for s in ss for u in [f'http://{h}/stream/{s["id"]}']])

    def stream(self, s):
        meta = self.headers.get('Icy-MetaData') == '1'
        if not self.head(200, 'audio/wav', ('icy-name', s['name']), *[('icy-metaint', METAINT)] * meta):
            return
        titles, start, left = s['titles'], time.monotonic(), METAINT

        def title():  # cycles by seconds since this connection began
            e = (time.monotonic() - start) % sum(t['seconds'] for t in titles)
            for t in titles:
                e -= t['seconds']
                if e < 0:
                    return t['title']

        def emit(data):  # writes audio, inserting an ICY metadata block every METAINT bytes
            nonlocal left
            while meta and len(data) >= left:
                m = f"StreamTitle='{title()}';".encode()
                n = (len(m) + 15) // 16
                self.wfile.write(data[:left] + bytes([n]) + m.ljust(n * 16, b'\0'))
                data, left = data[left:], METAINT
            self.wfile.write(data)
            left -= len(data)

        emit(wav_header(0xFFFFFFFF - 36))
        one, step = tone(s['id']), RATE * 2 // 10
        for i in range(1, 1 << 40):  # 0.1 s of sound per step, paced in real time
            emit(one[(i - 1) % 10 * step:][:step])
            time.sleep(max(0, start + i * 0.1 - time.monotonic()))

    # --- Internet Archive ---
    def search(self):
        qs = re.sub(r'mediatype:\s*\(?[^)\s]*\)?', ' ', self.q.get('q', ''))
        words = [w.lower() for w in re.sub(r'[()"]', ' ', qs).split() if w not in ('AND', 'OR')]
        docs = [doc(i) for i in ITEMS.values() if all(w in (i['title'] + ' ' + i['creator']).lower() for w in words)]
        self.json({'responseHeader': {'status': 0},
                   'response': {'numFound': len(docs), 'start': 0, 'docs': docs[:int(self.q.get('rows', 50))]}})

    def metadata(self, i):
        if not i:
            return self.json({})
        files = [{'name': f['name'], 'format': 'WAV', 'size': str(44 + int(f['seconds'] * RATE) * 2),
                  'length': str(f['seconds']), 'title': file_title(f['name'])} for f in i['files']]
        files.append({'name': i['identifier'] + '_meta.xml', 'format': 'Metadata'})
        self.json({'metadata': doc(i), 'files': files})

    # --- files (/download and /media): WAV body, Range, optional pacing ---
    def send_wav(self, name, seconds, rate=0):
        body = wav(name, seconds)
        total, start, end = len(body), 0, len(body) - 1
        m = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range', ''))
        if m:
            start, end = int(m[1]), min(int(m[2] or end), end)
            if start > end:
                return self.send(416, b'', 'audio/wav', ('Content-Range', f'bytes */{total}'))
        rng = [('Content-Range', f'bytes {start}-{end}/{total}')] * bool(m)
        if self.head(206 if m else 200, 'audio/wav', ('Content-Length', end - start + 1),
                     ('Accept-Ranges', 'bytes'), *rng):
            step = max(1, rate // 10) if rate > 0 else total  # pacing: ~rate bytes per second
            for k in range(start, end + 1, step):
                self.wfile.write(body[k:min(k + step, end + 1)])
                time.sleep(step / rate if rate > 0 else 0)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    srv = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'stub listening on 127.0.0.1:{port}', flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
