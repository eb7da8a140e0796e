#!/usr/bin/env python3
"""Remakes the stand-in server's downloadable study volumes: content/downloads/<id>.zip from
studies/<id>/ (volume.tsv, appui/settings.plist, data/, urlbase/).

The zip is laid out as network/DBInstaller unpacks it: <id>.sqlite at its root (info of type 2, the
resource tables model.Volume reads: ResourceItems, ResourceItemTypes, ResourceItemsFolders, and the
search tables ResourceText, ResourceWordlist, ResourceWords) and the folder <id>/ with appui/ (the
settings plist and its tab images), data/ (articles, image, PDF) and urlbase/ (stylesheets).
Images are plain solid placeholders, made here: the drawer images in the tab colour (highlighted:
white), data/*.png grey; data/guide.pdf is a one-page PDF. morning.mp4 is a file name only.

Usage: python3 stubs/server/make-study.py [id ...]   (default: every studies/<id>)
"""
import os
import re
import sqlite3
import struct
import sys
import tempfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.dont_write_bytecode = True  # leaves no __pycache__ in src/main/sample
sys.path.insert(0, os.path.join(HERE, '..', '..', 'src', 'main', 'sample'))
from build import write_zip  # noqa: E402
SCHEMA = """
CREATE TABLE info (name TEXT, abbreviation TEXT, language TEXT, version TEXT, type INTEGER, normalize INTEGER, latinBased INTEGER);
CREATE TABLE Configuration (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE ResourceItems (id INTEGER PRIMARY KEY, title TEXT, caption TEXT, book INTEGER, chapter INTEGER, verse INTEGER,
                            endVerse INTEGER, fileName TEXT, textData TEXT, link TEXT);
CREATE TABLE ResourceItemTypes (itemId INTEGER, type INTEGER);
CREATE TABLE ResourceItemsFolders (itemID INTEGER, parentItemID INTEGER);
CREATE TABLE ResourceText (itemID INTEGER, info TEXT);
CREATE TABLE ResourceWordlist (wordId INTEGER PRIMARY KEY, word TEXT UNIQUE);
CREATE TABLE ResourceWords (itemId INTEGER, wordId INTEGER);
"""


def png(rgb, w=48, h=48):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def pdf(text):
    objs = [b'<< /Type /Catalog /Pages 2 0 R >>', b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
            b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R >>']
    stream = ('BT /F1 12 Tf 10 50 Td (%s) Tj ET' % text).encode()
    objs.append(b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream')
    out, offsets = b'%PDF-1.4\n', []
    for i, o in enumerate(objs):
        offsets.append(len(out))
        out += b'%d 0 obj\n' % (i + 1) + o + b'\nendobj\n'
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + b''.join(b'%010d 00000 n \n' % x for x in offsets)
    return out + b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)


def build(volume):
    src = os.path.join(HERE, 'studies', str(volume))
    info, items = {}, []
    with open(os.path.join(src, 'volume.tsv'), encoding='utf-8') as f:
        for line in f:
            if line.startswith('#') or not line.strip():
                continue
            r = [None if x == '-' else x for x in line.rstrip('\n').split('\t')]
            if r[0] == 'i':
                info[r[1]] = r[2]
            elif r[0] == 'r':
                items.append(r[1:])

    tmp = tempfile.mkdtemp()
    db_path = os.path.join(tmp, '%d.sqlite' % volume)
    db = sqlite3.connect(db_path)
    db.executescript(SCHEMA)
    db.execute('insert into info values (?, ?, ?, ?, ?, 1, 1)',
               (info['name'], info['abbreviation'], info['language'], info['version'], int(info['type'])))
    words = {}
    for ident, types, parents, book, chapter, verse, end, filename, title, caption, text, link in items:
        db.execute('insert into ResourceItems values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)',
                   (int(ident), title, caption, int(book), int(chapter), int(verse), int(end), filename, text, link))
        for t in types.split(','):
            db.execute('insert into ResourceItemTypes values (?, ?)', (int(ident), int(t)))
        for p in (parents or '').split(',') if parents else []:
            db.execute('insert into ResourceItemsFolders values (?, ?)', (int(ident), int(p)))
        plain = ' '.join(x for x in (title, caption, re.sub('<[^>]+>', ' ', text or '')) if x)
        if filename and filename.endswith('.html'):
            with open(os.path.join(src, 'data', filename), encoding='utf-8') as h:
                plain += ' ' + re.sub('<[^>]+>', ' ', h.read())
        db.execute('insert into ResourceText values (?, ?)', (int(ident), plain.lower()))
        for w in sorted(set(re.sub(r"[^ a-z'0-9]", ' ', plain.lower()).split())):
            wid = words.setdefault(w, len(words) + 1)
            db.execute('insert into ResourceWords values (?, ?)', (int(ident), wid))
    db.executemany('insert into ResourceWordlist values (?, ?)', [(i, w) for w, i in words.items()])
    db.commit()
    db.execute('vacuum')
    db.close()

    with open(os.path.join(src, 'appui', 'settings.plist'), encoding='utf-8') as f:
        plist = f.read()
    color = re.search(r'<key>tabColor</key>\s*<string>#(\w{6})</string>', plist).group(1)
    tab = tuple(int(color[i:i + 2], 16) for i in (0, 2, 4))
    images = sorted(set(re.findall(r'<string>([\w.-]+\.png)</string>', plist)))

    out = os.path.join(HERE, 'content', 'downloads', '%d.zip' % volume)
    os.makedirs(os.path.dirname(out), exist_ok=True)
    extra = [('appui/%s' % name, png((255, 255, 255) if name.endswith('_hl.png') else tab)) for name in images]
    for item in items:
        if item[7] and item[7].endswith('.png'):
            extra.append(('data/%s' % item[7], png((128, 128, 128), 64, 40)))
        elif item[7] and item[7].endswith('.pdf'):
            extra.append(('data/%s' % item[7], pdf(item[8])))
    write_zip(out, volume, db_path, [(folder, os.path.join(src, folder)) for folder in ('appui', 'data', 'urlbase')], extra)
    os.remove(db_path)
    os.rmdir(tmp)
    print('wrote', os.path.normpath(out), '(%d items)' % len(items))


if __name__ == '__main__':
    ids = [int(a) for a in sys.argv[1:]] or sorted(int(n) for n in os.listdir(os.path.join(HERE, 'studies')) if n.isdigit())
    for v in ids:
        build(v)
