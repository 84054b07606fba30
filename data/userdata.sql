-- The user database both packages open as "userdata.db" (the union of the tables of both tool/UserDataAccess.java).
-- Build: python3 data/build_db.py src/main/assets/userdata.sqlite.mp3 data/userdata.sql
-- Times are "yyyy/MM/dd HH:mm:ss" text, so they sort as text.

-- talkengbravelibrary's bookmarks: KEY "main-sub-type-a-b-c-d", DATA "main^sub^type^a^b^c^d^text;;translation;;voiceID".
CREATE TABLE Bookmark (KEY TEXT PRIMARY KEY, DATA TEXT, CREATE_TIME TEXT);
-- drammajapaneselibrary's bookmarks.
CREATE TABLE Table9999_99_99_99_99_99 (PRIMARYKEY TEXT PRIMARY KEY, DATA TEXT, CREATE_TIME TEXT);
CREATE TABLE CategoryMemorizeStatus (CATEGORY INTEGER PRIMARY KEY, KNOW INTEGER, DONTKNOW INTEGER);
CREATE TABLE KnowPractice (PRACTICE_NUMBER INTEGER, MAINCATEGORY INTEGER);
CREATE TABLE DontKnowPractice (PRACTICE_NUMBER INTEGER, MAINCATEGORY INTEGER);
CREATE TABLE SystemInfo (LAST_UPDATE_TIME TEXT, Language INTEGER);
CREATE TABLE Messages (MESSAGE TEXT, POST_TIME TEXT);

INSERT INTO SystemInfo VALUES ('2024/03/01 09:00:00', 0);
INSERT INTO Messages VALUES
 ('Welcome! New lessons are added every month.', '2024/01/15 10:30:00'),
 ('Tip: tap a sentence to hear it, and tap the mark beside it to bookmark it.', '2024/02/10 08:00:00'),
 ('The spring course starts on April 1.', '2024/03/01 09:00:00');
