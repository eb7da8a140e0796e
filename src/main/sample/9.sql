-- Sample Bible, volume 9 (bundled as src/main/assets/9.jet by build.py). All text is made up for
-- testing the reader; it is not taken from any published Bible.
INSERT INTO info VALUES ('Sample Bible', 'SMP', 'en', '1', 1, 1, 1);

-- Genesis (1) 1-2 and John (50) 1-2 hold the sample story.
INSERT INTO verses VALUES
 (1, 1, 1, 'In this sample story a traveller set out at dawn with a lamp and a loaf of bread.'),
 (1, 1, 2, 'The road ran beside a wide river, and the water was calm and clear.'),
 (1, 1, 3, 'At noon the traveller rested under a cedar tree and shared the bread with a child.'),
 (1, 1, 4, 'The child asked where the river goes, and the traveller pointed to the blue hills.'),
 (1, 1, 5, 'So the evening came, and the lamp was lit again.'),
 (1, 2, 1, 'The next morning the traveller crossed the river on a narrow bridge.'),
 (1, 2, 2, 'On the far bank stood a village with a well in the middle of the square.'),
 (1, 2, 3, 'The people of the village gave the traveller cool water from the well.'),
 (1, 2, 4, 'The owner of the café wrote the visitor''s name in a book.'),
 (50, 1, 1, 'This sample chapter tells of a kind word spoken in a busy market.'),
 (50, 1, 2, 'A seller of figs heard the word and was glad.'),
 (50, 1, 3, 'She passed the word to her neighbour, who passed it on again.'),
 (50, 1, 4, 'By evening the whole market was quieter than before.'),
 (50, 2, 1, 'Later the fishermen mended their nets beside the lake.'),
 (50, 2, 2, 'Their children ran along the shore and counted the boats.'),
 (50, 2, 3, 'When the lamps were lit, the old songs were sung once more.');

-- Every other book of the app's list gets one chapter of three verses, so navigation finds
-- every book it lists.
WITH books(id) AS (VALUES (2),(3),(4),(5),(6),(7),(8),(9),(10),(11),(12),(13),(14),(15),(16),
    (19),(22),(23),(24),(25),(26),(29),(30),(31),(33),(34),(35),(36),(37),(38),(39),(40),(41),
    (42),(43),(44),(45),(46),(47),(48),(49),(51),(52),(53),(54),(55),(56),(57),(58),(59),(60),
    (61),(62),(63),(64),(65),(66),(67),(68),(69),(70),(71),(72),(73)),
 lines(verse, text) AS (VALUES (1, 'This book holds sample text only.'),
    (2, 'Its words are made up for testing the reader.'),
    (3, 'Read Genesis and John for the sample story.'))
INSERT INTO verses SELECT id, 1, verse, text FROM books, lines;

INSERT INTO footnotes VALUES
 (1, 1, 1, 2, 'Or {#bdi}a broad stream{/bdi} (sample note)'),
 (1, 1, 2, 4, 'The hills are not named in this sample.');

INSERT INTO xrefs VALUES
 (1, 1, 1, 50, 1, 1),
 (1, 1, 1, 1, 2, 1),
 (50, 1, 1, 1, 1, 1);

INSERT INTO verseStrongs VALUES
 (1, 1, 1, 'lamp', 'H5216'),
 (1, 1, 2, 'river', 'H5104'),
 (1, 1, 4, 'river', 'H5104'),
 (1, 2, 1, 'river', 'H5104'),
 (50, 1, 1, 'word', 'G3056'),
 (50, 1, 2, 'word', 'G3056');

-- Plain HTML here; build.py stores it gzip-compressed.
INSERT INTO strongs VALUES
 ('H5216', '<b>H5216</b> lamp: a small light carried by hand (sample entry).'),
 ('H5104', '<b>H5104</b> river: flowing water; see also <b>H5216</b> (sample entry). Found in <span class="xref" href="H5104-1_Genesis">Genesis</span>.'),
 ('G3056', '<b>G3056</b> word: something said or told (sample entry).');
