INSERT INTO bless (book,chapter,verse,sent) VALUES (10,1,'1',0);
INSERT INTO bless (book,chapter,verse,sent) VALUES (10,1,'27',0);
INSERT INTO bless (book,chapter,verse,sent) VALUES (230,1,'3',0);
INSERT INTO bless (book,chapter,verse,sent) VALUES (500,1,'5',0);
INSERT INTO bless (book,chapter,verse,sent) VALUES (500,1,'14',0);
INSERT INTO bless (book,chapter,verse,sent) VALUES (720,1,'24',0);
INSERT INTO bless (book,chapter,verse,sent) VALUES (730,1,'3',0);
