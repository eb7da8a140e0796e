-- Second Sample Bible, volume 10 (for split screen). Made-up text, same chapters and verse counts as
-- volume 9 in Genesis 1-2 and John 1-2.
INSERT INTO info VALUES ('Second Sample Bible', 'SMP2', 'en', '1', 1, 1, 1);

INSERT INTO verses VALUES
 (1, 1, 1, 'Early one day a walker left home carrying a lantern and some bread.'),
 (1, 1, 2, 'The path followed a broad river whose water was still and bright.'),
 (1, 1, 3, 'At midday the walker sat in the shade of a tree and gave bread to a child.'),
 (1, 1, 4, 'The child wanted to know where the river went, and the walker showed the hills.'),
 (1, 1, 5, 'Then night fell, and the lantern was lit once more.'),
 (1, 2, 1, 'In the morning the walker went over the river by a small bridge.'),
 (1, 2, 2, 'Across the water lay a village built around a well.'),
 (1, 2, 3, 'The villagers offered the walker a drink from the well.'),
 (1, 2, 4, 'A shopkeeper wrote the guest''s name down in a book.'),
 (50, 1, 1, 'This second sample tells of a friendly word in a crowded market.'),
 (50, 1, 2, 'A fig seller heard it and was happy.'),
 (50, 1, 3, 'She told it to the next stall, and they told it further.'),
 (50, 1, 4, 'By night the market was calmer than it had been.'),
 (50, 2, 1, 'Afterwards the fishermen repaired their nets by the lake.'),
 (50, 2, 2, 'Their children raced along the shore counting boats.'),
 (50, 2, 3, 'When the lanterns were lit, the old songs were sung again.');

WITH books(id) AS (VALUES (2),(3),(4),(5),(6),(7),(8),(9),(10),(11),(12),(13),(14),(15),(16),
    (19),(22),(23),(24),(25),(26),(29),(30),(31),(33),(34),(35),(36),(37),(38),(39),(40),(41),
    (42),(43),(44),(45),(46),(47),(48),(49),(51),(52),(53),(54),(55),(56),(57),(58),(59),(60),
    (61),(62),(63),(64),(65),(66),(67),(68),(69),(70),(71),(72),(73)),
 lines(verse, text) AS (VALUES (1, 'This book holds second sample text only.'),
    (2, 'Its words are made up for testing split screen.'),
    (3, 'Read Genesis and John for the sample story.'))
INSERT INTO verses SELECT id, 1, verse, text FROM books, lines;

INSERT INTO footnotes VALUES (1, 1, 1, 2, 'Or {#bdi}a wide stream{/bdi} (second sample note)');
INSERT INTO xrefs VALUES (50, 1, 1, 1, 1, 1);
