-- Sample content database of talkengbravelibrary (tables and columns of tool/DataAccess.java's SQL).
-- Build: python3 data/build_db.py src/main/assets/courses.sqlite.mp3 data/talkeng-courses.sql
-- Cell forms: SubGroup.TITLE "part0;;english;;translation"; WORDDATA items "word^^trans1^^trans2^^derivs" joined
-- by "||", derivs joined by "$$" with an optional %SYNONYM/%ANTONYM/%PHRASE/%TENSE/%DERIVATIVE prefix;
-- SIMILAR_PATTERN items "eng^^trans" joined by "||"; CONVERSATION.SENTENCE "speaker##tch^^sch^^jpn^^eng@@voice",
-- speaker "tch^^sch^^jpn^^eng" names; RelatedPattern.EXAMPLE "eng^^trans" (translation optional);
-- SEARCH_INDEX.KEY "main^sub^type^a^b^c". Voice ids are stored plain; all digits and >= 6 long sit in VOICEDATA,
-- the rest in OTHER_VOICEDATA (VDATA NULL: build_db.py fills a short clip).

CREATE TABLE MainGroup (ID INTEGER PRIMARY KEY, TITLE TEXT);
CREATE TABLE SubGroup (ID INTEGER PRIMARY KEY, TITLE TEXT, MAINGROUP INTEGER, PRO_VERSION INTEGER, DETAIL TEXT,
  ALPHABETIC_ORDER INTEGER);
CREATE TABLE PATTERNSENTENCE (SUBGROUP INTEGER, SENT_INDEX INTEGER, SENTENCE TEXT, TRANSLATION TEXT, WORDDATA TEXT,
  SIMILAR_PATTERN TEXT, SENT_AUDIO TEXT, ET INTEGER);
CREATE TABLE CONVERSATION_TITLE (CATEGORY INTEGER, GROUP_INDEX INTEGER, TITLE TEXT);
-- SCID, DIALOG, DIALOG_INDEX: read only by getConversationDialogs, which nothing calls.
CREATE TABLE CONVERSATION (CATEGORY INTEGER, GROUP_INDEX INTEGER, SENT_INDEX INTEGER, SENTENCE TEXT, ET INTEGER,
  SCID TEXT, DIALOG TEXT, DIALOG_INDEX INTEGER);
CREATE TABLE CONVERSATIONWORDDATA (SUBGROUP INTEGER, WORD_INDEX INTEGER, WORD TEXT, KK_PHONET TEXT, DJ_PHONET TEXT,
  BRIEF_TRANSLATION TEXT, WORD_SOUND TEXT);
CREATE TABLE RelatedPattern (SUBGROUP INTEGER, PATTERN_INDEX INTEGER, PATTERN TEXT, TRANSLATION TEXT,
  DESCRIPTION TEXT, EXAMPLE TEXT);
CREATE TABLE SEARCH_INDEX (KEY TEXT, TCH TEXT, SCH TEXT, JPN TEXT, ENG TEXT);
CREATE TABLE VOICEDATA (VID TEXT PRIMARY KEY, VDATA BLOB);
CREATE TABLE OTHER_VOICEDATA (VID TEXT PRIMARY KEY, VDATA BLOB);
-- Read only by getExplainsAndAudio and the practice methods, which nothing calls.
CREATE TABLE SUBCATEGORY (ID TEXT, EXPLAINTCH TEXT, EXPLAINSCH TEXT, VOICEID TEXT, ET INTEGER);
CREATE TABLE PRACTICES (PRACTICE_NUMBER INTEGER, MAINCATEGORY INTEGER, SUBCATEGORY INTEGER, DIALOG TEXT,
  OPTIONS TEXT, ANSWER INTEGER);

INSERT INTO MainGroup VALUES (1, 'Daily Life'), (2, 'Travel');

-- 202 is the free version's first locked lesson (Utilities.m_iStartDisabledSubgroupID).
INSERT INTO SubGroup VALUES
 (101, 'Lesson 1;;Greetings;;打招呼', 1, 0, 'Meeting people. 認識新朋友的說法。', 1),
 (102, 'Lesson 2;;Asking the Way;;問路', 1, 0, 'Finding a place. 問路與指路。', 2),
 (201, 'Lesson 3;;At the Hotel;;在飯店', 2, 0, 'Checking in and out. 在飯店辦理住房。', 3),
 (202, 'Lesson 4;;At the Airport;;在機場', 2, 1, 'Flights. 在機場搭飛機。', 4);

INSERT INTO PATTERNSENTENCE VALUES
 (101, 0, '((Nice to meet)) you.', '很高興認識你。',
  'meet^^v.^^認識^^%SYNONYM encounter$$%TENSE met||nice^^adj.^^好的^^', 'Glad to meet you.^^很高興見到你。||Pleased to meet you.^^幸會。', '101001', 0),
 (101, 1, 'How are you?', '你好嗎？', 'how^^adv.^^如何^^%PHRASE how about', 'How is it going?^^最近怎麼樣？', '101002', 0),
 (102, 0, 'Where is ((the station))?', '車站在哪裡？', 'station^^n.^^車站^^%PHRASE train station', 'Where is the bank?^^銀行在哪裡？', '102001', 0),
 (102, 1, 'Turn left at the corner.', '在轉角左轉。', 'turn^^v.^^轉^^%TENSE turned$$%ANTONYM stay||corner^^n.^^轉角^^',
  'Turn right at the light.^^在紅綠燈右轉。', '102002', 0),
 (201, 0, 'I have a reservation.', '我有預約。', 'reservation^^n.^^預約^^%SYNONYM booking$$%DERIVATIVE reserve',
  'I booked a room.^^我訂了一間房。', '201001', 0),
 (201, 1, 'What time is check-out?', '幾點退房？', 'check-out^^n.^^退房^^%ANTONYM check-in', 'When is breakfast?^^早餐是幾點？', '201002', 0),
 (202, 0, 'Where do I check in?', '我要在哪裡報到？', 'check in^^v.^^報到^^%SYNONYM register', 'Where is gate five?^^五號登機門在哪裡？', '202001', 0),
 (202, 1, 'My flight is delayed.', '我的班機延誤了。', 'delay^^v.^^延誤^^%TENSE delayed', 'My flight is canceled.^^我的班機取消了。', '202002', 0);

INSERT INTO CONVERSATION_TITLE VALUES
 (101, 0, 'At a party##party'), (101, 1, 'At school##school'), (102, 0, 'On the street##street'),
 (201, 0, 'At the front desk##desk'), (202, 0, 'At the counter##counter');

INSERT INTO CONVERSATION (CATEGORY, GROUP_INDEX, SENT_INDEX, SENTENCE, ET) VALUES
 (101, 0, 0, '湯姆^^汤姆^^トム^^Tom##你好，我是湯姆。^^你好，我是汤姆。^^こんにちは、トムです。^^Hi, I am Tom.@@1010001', 0),
 (101, 0, 1, '安^^安^^アン^^Ann##很高興認識你。^^很高兴认识你。^^はじめまして。^^((Nice to meet)) you.@@1010002', 0),
 (101, 1, 0, '湯姆^^汤姆^^トム^^Tom##早安，老師。^^早安，老师。^^おはようございます、先生。^^Good morning, teacher.@@1011001', 0),
 (101, 1, 1, '老師^^老师^^先生^^Teacher##早安，湯姆。^^早安，汤姆。^^おはよう、トム。^^Good morning, Tom.@@1011002', 0),
 (102, 0, 0, '安^^安^^アン^^Ann##請問車站在哪裡？^^请问车站在哪里？^^駅はどこですか。^^Excuse me, where is the station?@@1020001', 0),
 (102, 0, 1, '湯姆^^汤姆^^トム^^Tom##在轉角左轉。^^在转角左转。^^角を左に曲がってください。^^Turn left at the corner.@@1020002', 0),
 (201, 0, 0, '客人^^客人^^客^^Guest##我有預約。^^我有预约。^^予約があります。^^I have a reservation.@@2010001', 0),
 (201, 0, 1, '櫃檯^^柜台^^フロント^^Clerk##請出示護照。^^请出示护照。^^パスポートをお願いします。^^Your passport, please.@@2010002', 0),
 (202, 0, 0, '安^^安^^アン^^Ann##我要在哪裡報到？^^我要在哪里报到？^^どこでチェックインしますか。^^Where do I check in?@@2020001', 0),
 (202, 0, 1, '職員^^职员^^係員^^Agent##在三號櫃檯。^^在三号柜台。^^三番カウンターです。^^At counter three.@@2020002', 0);

INSERT INTO CONVERSATIONWORDDATA VALUES
 (101, 0, 'party', '[ˋpɑrtɪ]', '[ˈpɑːti]', '派對', 'w101a'), (101, 1, 'teacher', '[ˋtitʃɚ]', '[ˈtiːtʃə]', '老師', 'w101b'),
 (102, 0, 'street', '[strit]', '[striːt]', '街道', 'w102a'), (201, 0, 'passport', '[ˋpæs͵port]', '[ˈpɑːspɔːt]', '護照', 'w201a'),
 (202, 0, 'counter', '[ˋkaʊntɚ]', '[ˈkaʊntə]', '櫃檯', 'w202a');

INSERT INTO RelatedPattern VALUES
 (101, 0, 'Nice to ...', '很高興……', 'Used when meeting someone. 初次見面時使用。', 'Nice to see you again.^^很高興再見到你。'),
 (101, 1, 'How is ...?', '……好嗎？', '', 'How is your family?'),
 (102, 0, 'Where is ...?', '……在哪裡？', 'Asking for a place. 詢問地點。', 'Where is the museum?^^博物館在哪裡？'),
 (102, 1, 'Turn ... at ...', '在……轉', '', 'Turn right at the bank.'),
 (201, 0, 'I have ...', '我有……', 'Telling what you have. 說明自己有什麼。', 'I have a question.^^我有一個問題。'),
 (201, 1, 'What time is ...?', '……是幾點？', '', 'What time is dinner?'),
 (202, 0, 'Where do I ...?', '我要在哪裡……？', 'Asking where to do something. 詢問在哪裡做某事。', 'Where do I pay?^^我要在哪裡付錢？'),
 (202, 1, '... is delayed.', '……延誤了。', '', 'The train is delayed.');

INSERT INTO SEARCH_INDEX VALUES
 ('1^101^1^1^0^0', '很高興認識你。', '很高兴认识你。', 'はじめまして。', 'Nice to meet you.'),
 ('1^101^1^1^1^0', '你好嗎？', '你好吗？', 'お元気ですか。', 'How are you?||How do you do?'),
 ('1^102^1^1^0^0', '車站在哪裡？', '车站在哪里？', '駅はどこですか。', 'Where is the station?'),
 ('1^102^1^1^1^0', '在轉角左轉。', '在转角左转。', '角を左に曲がってください。', 'Turn left at the corner.'),
 ('2^201^1^1^0^0', '我有預約。', '我有预约。', '予約があります。', 'I have a reservation.'),
 ('2^201^1^1^1^0', '幾點退房？', '几点退房？', 'チェックアウトは何時ですか。', 'What time is check-out?'),
 ('2^202^1^1^0^0', '我要在哪裡報到？', '我要在哪里报到？', 'どこでチェックインしますか。', 'Where do I check in?'),
 ('2^202^1^1^1^0', '我的班機延誤了。', '我的班机延误了。', '私の便は遅れています。', 'My flight is delayed.'),
 ('1^101^3^1^1^0', '早安，老師。', '早安，老师。', 'おはようございます、先生。', 'Good morning, teacher.'),
 ('2^201^3^0^1^1', '請出示護照。', '请出示护照。', 'パスポートをお願いします。', 'Your passport, please.'),
 ('1^102^4^0^1^0', '博物館在哪裡？', '博物馆在哪里？', '博物館はどこですか。', 'Where is the museum?');

INSERT INTO VOICEDATA (VID) VALUES ('101001'), ('101002'), ('102001'), ('102002'), ('201001'), ('201002'), ('202001'),
 ('202002'), ('1010001'), ('1010002'), ('1011001'), ('1011002'), ('1020001'), ('1020002'), ('2010001'), ('2010002'),
 ('2020001'), ('2020002');
INSERT INTO OTHER_VOICEDATA (VID) VALUES ('101'), ('102'), ('201'), ('202'), ('w101a'), ('w101b'), ('w102a'), ('w201a'),
 ('w202a');
