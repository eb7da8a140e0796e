-- Volume schema of a Bible (read by model.Volume and model.Bible).
-- Book ids follow the app's numbering (Volume.localBookNames: 1 Genesis ... 73 Revelation,
-- 47 Matthew is the first New Testament book). Chapter and verse counts are computed from verses.

-- One row. type 1 = Bible (2 and 3 are study volumes). normalize: search ignores accents.
CREATE TABLE info (name TEXT, abbreviation TEXT, language TEXT, version TEXT, type INTEGER,
                   normalize INTEGER, latinBased INTEGER);
-- Optional per-volume values (Volume.valueFor / colorFor).
CREATE TABLE Configuration (key TEXT PRIMARY KEY, value TEXT);

-- Plain verse text.
CREATE TABLE verses (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT,
                     PRIMARY KEY (book, chapter, verse));
-- Footnote number (1, 2, ... per chapter) and the verse whose end shows its link.
CREATE TABLE footnotes (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, text TEXT,
                        PRIMARY KEY (book, chapter, number));
-- Cross references of a verse, in this order.
CREATE TABLE xrefs (book INTEGER, chapter INTEGER, verse INTEGER,
                    toBook INTEGER, toChapter INTEGER, toVerse INTEGER);
CREATE INDEX xrefs_verse ON xrefs (book, chapter, verse);
-- A word of a verse (as written in verses.text, without punctuation) tagged with a Strong's number.
CREATE TABLE verseStrongs (book INTEGER, chapter INTEGER, verse INTEGER, word TEXT, strongs TEXT);
CREATE INDEX verseStrongs_strongs ON verseStrongs (strongs);
CREATE INDEX verseStrongs_verse ON verseStrongs (book, chapter, verse);
-- Lexicon entry per Strong's number: gzip-compressed UTF-8 HTML (build.py compresses the text).
CREATE TABLE strongs (strongs TEXT PRIMARY KEY, info BLOB);
-- Search index: each distinct word of a verse in search form (lower case, accents removed when
-- info.normalize, other characters than letters, digits and ' split words). Filled by build.py.
CREATE TABLE words (word TEXT, book INTEGER, chapter INTEGER, verse INTEGER);
CREATE INDEX words_word ON words (word);
