-- The book database the app ships (assets/databases/ncert.sqlite3, schema version 8), in its readable form.
-- Remake the asset after a change: sqlite3 src/main/assets/databases/ncert.sqlite3 < src/main/db/ncert.sql
-- books.book_type: 0 = 2020 edition (rationalised), 1 = 2015 edition, 2 = current edition.
-- books.cover_image is the book key: util.CryptoHelper of "<code>_<book_type>" (the code is the chapter
-- file name's first five characters). chapters.icon / nc_23_icon: \u2714 saved, \u2193 not saved.
PRAGMA user_version = 8;
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE standard (_id INTEGER PRIMARY KEY, Name TEXT);
CREATE TABLE user (_id INTEGER PRIMARY KEY, access_granted INTEGER DEFAULT 0);
CREATE TABLE coi_clipboard (_id INTEGER PRIMARY KEY AUTOINCREMENT, nc_book_id TEXT, books_path TEXT);
CREATE TABLE books (_id INTEGER PRIMARY KEY, nc_book_id TEXT, nc_book_name TEXT, nc_lang TEXT, nc_class_id INTEGER,
  book_type INTEGER, isFav INTEGER DEFAULT 0, nc23Fav INTEGER DEFAULT 0, cover_image TEXT, nc_total_ch TEXT,
  dd_size TEXT, icon TEXT, nc_server TEXT DEFAULT '1', nc_url TEXT DEFAULT 'ncert', nc_link TEXT DEFAULT 'cover');
CREATE TABLE chapters (_id INTEGER PRIMARY KEY, nc_book_id TEXT, nc_ch_fname TEXT, nc_ch_name TEXT, ch_no TEXT,
  ch_size TEXT, ch_o_size TEXT, icon TEXT DEFAULT '↓', nc_23_icon TEXT DEFAULT '↓', is_saved TEXT DEFAULT '0',
  nclink TEXT DEFAULT '0', nc_23 INTEGER DEFAULT 0);
INSERT INTO user (access_granted) VALUES (0);
INSERT INTO standard VALUES (1,'Class I'),(2,'Class II'),(3,'Class III'),(4,'Class IV'),(5,'Class V'),(6,'Class VI'),
  (7,'Class VII'),(8,'Class VIII'),(9,'Class IX'),(10,'Class X'),(11,'Class XI'),(12,'Class XII');
INSERT INTO books (_id, nc_book_id, nc_book_name, nc_lang, nc_class_id, book_type, cover_image, nc_total_ch, dd_size, icon) VALUES
  (1,'101','Mathematics Part I','English',12,1,'ZFTh5ooMuOpQCYAauy4SGg','2','40 KB','mh'),
  (2,'102','Chemistry Part I','English',12,1,'ZBjIYxDFYnfmj5jjyGsB4A','2','40 KB','ch'),
  (3,'103','Riyazi Hissa I','Urdu',12,1,'aaIf7HHaqImUKcP4tx_1Vw','2','40 KB','mh'),
  (4,'104','Science','English',6,1,'z8KyJODdmAv79D6vxVqxlQ','2','40 KB','sc'),
  (5,'105','Science','English',10,1,'t2Wj4kQAHWK39S9ZZwVU6A','2','40 KB','sc'),
  (6,'351','Mathematics Part I','English',12,0,'q655wRLWf85k-csE_q4JHA','2','40 KB','mh'),
  (7,'352','Ganit Bhag I','Hindi',12,0,'WsAyVWEOQGwDodMboyKz0A','2','40 KB','mh'),
  (8,'353','Flamingo','English',12,0,'GauortEQvLsMKi_6o3iGkw','2','40 KB','fl'),
  (9,'354','Physics Part I','English',12,0,'rhC3yewWvh9lc3JfYQg1zA','2','40 KB','ph'),
  (10,'355','Science','English',6,0,'4lxdoq4jTuhAXzrGp80t-w','2','40 KB','sc'),
  (11,'356','Science','English',10,0,'reisBI-QJfH6ZVZ2hWCqmg','2','40 KB','sc'),
  (12,'501','Curiosity','English',6,2,'JwETMHce1i3kBRFeMBe2Xg','2','40 KB','sc'),
  (13,'502','Ganita Prakash','English',6,2,'CTOXXaS082o9-GCDEtfHgg','2','40 KB','mh'),
  (14,'503','Malhar','Hindi',6,2,'rVbMyyt16C1be6NsMtq5sw','2','40 KB','dv');
INSERT INTO chapters (nc_book_id, nc_ch_fname, nc_ch_name, ch_no, ch_size, ch_o_size, nc_23) VALUES
  ('101','Relations and Functions','lemh101','01','20 KB','20480',1), ('101','Inverse Trigonometric Functions','lemh102','02','20 KB','20480',1),
  ('102','The Solid State','lech101','01','20 KB','20480',1), ('102','Solutions','lech102','02','20 KB','20480',1),
  ('103','Rishte aur Tafaul','uemh101','01','20 KB','20480',1), ('103','Maakoos Tikonyati Tafaul','uemh102','02','20 KB','20480',1),
  ('104','Food: Where Does It Come From?','fesc101','01','20 KB','20480',0), ('104','Components of Food','fesc102','02','20 KB','20480',0),
  ('105','Chemical Reactions and Equations','jesc101','01','20 KB','20480',0), ('105','Acids, Bases and Salts','jesc102','02','20 KB','20480',0),
  ('351','Relations and Functions','lemh101','01','20 KB','20480',0), ('351','Matrices','lemh102','02','20 KB','20480',0),
  ('352','Sambandh evam Phalan','hemh101','01','20 KB','20480',0), ('352','Aavyuh','hemh102','02','20 KB','20480',0),
  ('353','The Last Lesson','lefl101','01','20 KB','20480',0), ('353','Lost Spring','lefl102','02','20 KB','20480',0),
  ('354','Electric Charges and Fields','leph101','01','20 KB','20480',0), ('354','Electrostatic Potential','leph102','02','20 KB','20480',0),
  ('355','Food: Where Does It Come From?','fesc101','01','20 KB','20480',0), ('355','Components of Food','fesc102','02','20 KB','20480',0),
  ('356','Chemical Reactions and Equations','jesc101','01','20 KB','20480',0), ('356','Acids, Bases and Salts','jesc102','02','20 KB','20480',0),
  ('501','The Wonderful World of Science','fecu101','01','20 KB','20480',1), ('501','Diversity in the Living World','fecu102','02','20 KB','20480',1),
  ('502','Patterns in Mathematics','fegp101','01','20 KB','20480',1), ('502','Lines and Angles','fegp102','02','20 KB','20480',1),
  ('503','Matribhoomi','fhml101','01','20 KB','20480',1), ('503','Gol Gappe','fhml102','02','20 KB','20480',1);
