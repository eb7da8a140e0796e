#!/usr/bin/env python3
"""Remakes the stand-in server's downloadable volume zips: content/downloads/<id>.zip from
volumes/<id>.tsv (the same file the server streams the volume from).

The zip is laid out as network/DBInstaller unpacks it: <id>.sqlite at its root (tables of
src/main/sample/schema.sql, search index filled as src/main/sample/build.py does) and the folder
<id>/ with urlbase/ (the sample's page stylesheets).

Usage: python3 stubs/server/make-volume.py [id ...]   (default: every volumes/*.tsv)
"""
import os
import sqlite3
import sys
import tempfile

HERE = os.path.dirname(os.path.abspath(__file__))
SAMPLE = os.path.join(HERE, '..', '..', 'src', 'main', 'sample')
sys.dont_write_bytecode = True  # leaves no __pycache__ in src/main/sample
sys.path.insert(0, SAMPLE)
from build import search_form, write_zip  # noqa: E402


def build(volume):
    info, verses, notes, xrefs = {}, [], [], []
    with open(os.path.join(HERE, 'volumes', '%d.tsv' % volume), encoding='utf-8') as f:
        for line in f:
            r = line.rstrip('\n').split('\t')
            if r[0] == 'i':
                info[r[1]] = r[2]
            elif r[0] == 'v':
                verses.append((int(r[1]), int(r[2]), int(r[3]), r[4]))
            elif r[0] == 'f':
                notes.append((int(r[1]), int(r[2]), int(r[3]), int(r[4]), r[5]))
            elif r[0] == 'x':
                xrefs.append(tuple(int(x) for x in r[1:7]))

    tmp = tempfile.mkdtemp()
    db_path = os.path.join(tmp, '%d.sqlite' % volume)
    db = sqlite3.connect(db_path)
    with open(os.path.join(SAMPLE, 'schema.sql'), encoding='utf-8') as f:
        db.executescript(f.read())
    db.execute('insert into info (name, abbreviation, language, version, type, normalize, latinBased) values (?, ?, ?, ?, ?, 1, 1)',
               (info['name'], info['abbreviation'], info['language'], info['version'], int(info['type'])))
    db.executemany('insert into verses (book, chapter, verse, text) values (?, ?, ?, ?)', verses)
    db.executemany('insert into footnotes (book, chapter, verse, number, text) values (?, ?, ?, ?, ?)', notes)
    db.executemany('insert into xrefs (book, chapter, verse, toBook, toChapter, toVerse) values (?, ?, ?, ?, ?, ?)', xrefs)
    for book, chapter, verse, text in verses:
        for word in sorted(set(search_form(text, True, True))):
            db.execute('insert into words (word, book, chapter, verse) values (?, ?, ?, ?)', (word, book, chapter, verse))
    db.commit()
    db.execute('vacuum')
    db.close()

    out = os.path.join(HERE, 'content', 'downloads', '%d.zip' % volume)
    os.makedirs(os.path.dirname(out), exist_ok=True)
    write_zip(out, volume, db_path, [('urlbase', os.path.join(SAMPLE, 'urlbase'))])
    os.remove(db_path)
    os.rmdir(tmp)
    print('wrote', os.path.normpath(out), '(%d verses)' % len(verses))


if __name__ == '__main__':
    ids = [int(a) for a in sys.argv[1:]] or sorted(int(n[:-4]) for n in os.listdir(os.path.join(HERE, 'volumes')) if n.endswith('.tsv'))
    for v in ids:
        build(v)
