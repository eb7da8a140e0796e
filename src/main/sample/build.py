#!/usr/bin/env python3
"""Remakes the bundled sample volumes: src/main/assets/<id>.jet from schema.sql + <id>.sql.

Each .jet is the zip that network/DBInstaller unpacks into the storage folder: <id>.sqlite at its
root and the folder <id>/ (its urlbase/ holds the page stylesheets). The search index (table
words) is filled here in the form model.Bible.searchFor looks words up, and the Strong's entries
are gzip-compressed as model.Volume.getStrongsHtml reads them.

Usage: python3 src/main/sample/build.py   (needs only the Python standard library)
"""
import gzip
import os
import re
import sqlite3
import tempfile
import unicodedata
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', 'assets')
VOLUMES = [9, 10]
STAMP = (2024, 1, 1, 0, 0, 0)


def search_form(text, normalize, latin_based):
    """The same steps as Bible.searchForm: lower case, accents dropped, other characters spaces."""
    s = text.lower().replace('\u2019', "'")
    if normalize:
        s = ''.join(c for c in unicodedata.normalize('NFD', s) if not unicodedata.category(c).startswith('M'))
    if latin_based:
        s = re.sub(r"[^ a-zA-Z'0-9]", ' ', s)
    else:
        s = ''.join(c if c.isalpha() else ' ' for c in s)
    return s.split()


def build(volume):
    tmp = tempfile.mkdtemp()
    db_path = os.path.join(tmp, '%d.sqlite' % volume)
    db = sqlite3.connect(db_path)
    with open(os.path.join(HERE, 'schema.sql'), encoding='utf-8') as f:
        db.executescript(f.read())
    with open(os.path.join(HERE, '%d.sql' % volume), encoding='utf-8') as f:
        db.executescript(f.read())

    normalize, latin_based = db.execute('select normalize, latinBased from info').fetchone()
    rows = db.execute('select book, chapter, verse, text from verses').fetchall()
    for book, chapter, verse, text in rows:
        for word in sorted(set(search_form(text, normalize, latin_based))):
            db.execute('insert into words values (?, ?, ?, ?)', (word, book, chapter, verse))
    for key, info in db.execute('select strongs, info from strongs').fetchall():
        db.execute('update strongs set info = ? where strongs = ?', (gzip.compress(info.encode('utf-8'), mtime=0), key))
    db.commit()
    db.execute('vacuum')
    db.close()

    jet = os.path.join(ASSETS, '%d.jet' % volume)
    write_zip(jet, volume, db_path, [('urlbase', os.path.join(HERE, 'urlbase'))])
    os.remove(db_path)
    os.rmdir(tmp)
    print('wrote', os.path.normpath(jet), '(%d verses)' % len(rows))


def write_zip(out, volume, db_path, folders, extra=()):
    """The volume's zip as network/DBInstaller unpacks it: <id>.sqlite at its root, then <id>/ with each
    (folder, source folder) copied into <id>/<folder>/, then the extra (name, data) entries under <id>/."""
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        def add(name, data):
            z.writestr(zipfile.ZipInfo(name, STAMP), data, zipfile.ZIP_DEFLATED)
        with open(db_path, 'rb') as f:
            add('%d.sqlite' % volume, f.read())
        add('%d/' % volume, b'')
        for folder, src in folders:
            add('%d/%s/' % (volume, folder), b'')
            for name in sorted(os.listdir(src)):
                with open(os.path.join(src, name), 'rb') as f:
                    add('%d/%s/%s' % (volume, folder, name), f.read())
        for name, data in extra:
            add('%d/%s' % (volume, name), data)


if __name__ == '__main__':
    for v in VOLUMES:
        build(v)
