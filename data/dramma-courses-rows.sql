-- Sample rows of the dramma content database; the tables and cell formats are in data/dramma-courses.sql.
-- Two categories with two lessons each; lesson 4 (the last) is the one the free version locks.

INSERT INTO CATEGORY VALUES (1, '問候', '问候', '挨拶', 'Greetings');
INSERT INTO CATEGORY VALUES (2, '購物', '购物', '買い物', 'Shopping');

INSERT INTO SUBCATEGORY VALUES (1, 1, '早上的問候', '早上的问候', '<K>朝</K><H>あさ</H>の<K>挨拶</K><H>あいさつ</H>', 'T001',
  '「おはようございます」是早上見面時的問候語，對朋友可以只說「おはよう」。',
  '「おはようございます」是早上见面时的问候语，对朋友可以只说「おはよう」。');
INSERT INTO SUBCATEGORY VALUES (2, 1, '晚上的問候', '晚上的问候', '<K>夜</K><H>よる</H>の<K>挨拶</K><H>あいさつ</H>', 'T002',
  '「こんばんは」是晚上見面時說的；<br>分開或睡前說「おやすみなさい」。',
  '「こんばんは」是晚上见面时说的；<br>分开或睡前说「おやすみなさい」。');
INSERT INTO SUBCATEGORY VALUES (3, 2, '詢問價格', '询问价格', '<K>値段</K><H>ねだん</H>を<K>聞</K><H>き</H>く', 'T003',
  '「いくらですか」用來詢問價格，「これをください」表示要買這個。',
  '「いくらですか」用来询问价格，「これをください」表示要买这个。');
INSERT INTO SUBCATEGORY VALUES (4, 2, '試穿', '试穿', '<K>試着</K><H>しちゃく</H>する', 'T004',
  '「～てもいいですか」用來請求許可。',
  '「～てもいいですか」用来请求许可。');

INSERT INTO CONVERSATION VALUES (1, 0, '田中||小李', '田中||小李', '田中||李',
  '早安。||早。今天很熱呢。',
  '早安。||早。今天很热呢。',
  'おはようございます。##101000||おはよう。<K>今日</K><H>きょう</H>は<K>暑</K><H>あつ</H>いですね。##101001');
INSERT INTO CONVERSATION VALUES (1, 1, '田中||小李', '田中||小李', '田中||李',
  '你好嗎？||是的，我很好。',
  '你好吗？||是的，我很好。',
  '<K>元気</K><H>げんき</H>ですか。##101100||はい、<K>元気</K><H>げんき</H>です。##101101');
INSERT INTO CONVERSATION VALUES (2, 0, '田中||小李||田中', '田中||小李||田中', '田中||李||田中',
  '晚上好。||今天也辛苦了。明天見。||晚安。',
  '晚上好。||今天也辛苦了。明天见。||晚安。',
  'こんばんは。##102000||<K>今日</K><H>きょう</H>もお<K>疲</K><H>つか</H>れさまでした。<BREAK>また<K>明日</K><H>あした</H>。##102001||おやすみなさい。##102002');
INSERT INTO CONVERSATION VALUES (3, 0, '客人||店員||客人', '客人||店员||客人', '客||店員||客',
  '這個多少錢？||一千日圓。||那麼，請給我這個。',
  '这个多少钱？||一千日元。||那么，请给我这个。',
  'これはいくらですか。##103000||<K>千円</K><H>せんえん</H>です。##103001||じゃ、これをください。##103002');
INSERT INTO CONVERSATION VALUES (4, 0, '客人||店員', '客人||店员', '客||店員',
  '可以試穿嗎？||好的，請往這邊走。',
  '可以试穿吗？||好的，请往这边走。',
  '<K>試着</K><H>しちゃく</H>してもいいですか。##104000||はい、どうぞこちらへ。##104001');

INSERT INTO PRACTICES VALUES (1, 1, 1, '田中##おはようございます。||李##（　　）', 'おはよう。||こんばんは。||おやすみなさい。', 1);
INSERT INTO PRACTICES VALUES (2, 1, 1, '田中##<K>元気</K><H>げんき</H>ですか。||李##（　　）', 'いくらですか。||はい、元気です。||どうぞこちらへ。', 2);
INSERT INTO PRACTICES VALUES (3, 1, 2, '李##また<K>明日</K><H>あした</H>。||田中##（　　）', 'これをください。||おはよう。||おやすみなさい。', 3);
INSERT INTO PRACTICES VALUES (4, 1, 2, '李##（　　）||田中##こんばんは。', 'おはよう。||こんばんは。||ください。', 2);
INSERT INTO PRACTICES VALUES (5, 2, 3, '客##これはいくらですか。||店員##（　　）', '千円です。||元気です。||こんばんは。', 1);
INSERT INTO PRACTICES VALUES (6, 2, 3, '店員##<K>千円</K><H>せんえん</H>です。||客##（　　）', 'おはよう。||じゃ、これをください。||おやすみなさい。', 2);
INSERT INTO PRACTICES VALUES (7, 2, 4, '客##<K>試着</K><H>しちゃく</H>してもいいですか。||店員##（　　）', 'いくらですか。||こんばんは。||はい、どうぞこちらへ。', 3);
INSERT INTO PRACTICES VALUES (8, 2, 4, '客##（　　）||店員##はい、どうぞ。', '試着してもいいですか。||おやすみなさい。||千円です。', 1);

INSERT INTO SEARCH_INDEX VALUES ('1^0^0^0^1^1', '早安。', '早安。', 'おはようございます。');
INSERT INTO SEARCH_INDEX VALUES ('1^0^1^0^1^1', '早。今天很熱呢。', '早。今天很热呢。', 'おはよう。今日は暑いですね。');
INSERT INTO SEARCH_INDEX VALUES ('1^1^0^0^1^1', '你好嗎？', '你好吗？', '元気ですか。');
INSERT INTO SEARCH_INDEX VALUES ('1^1^1^0^1^1', '是的，我很好。', '是的，我很好。', 'はい、元気です。');
INSERT INTO SEARCH_INDEX VALUES ('2^0^0^0^1^1', '晚上好。', '晚上好。', 'こんばんは。');
INSERT INTO SEARCH_INDEX VALUES ('2^0^1^0^1^1', '今天也辛苦了。明天見。', '今天也辛苦了。明天见。', '今日もお疲れさまでした。また明日。');
INSERT INTO SEARCH_INDEX VALUES ('2^0^2^0^1^1', '晚安。', '晚安。', 'おやすみなさい。');
INSERT INTO SEARCH_INDEX VALUES ('3^0^0^1^1^1', '這個多少錢？', '这个多少钱？', 'これはいくらですか。');
INSERT INTO SEARCH_INDEX VALUES ('3^0^1^1^1^1', '一千日圓。', '一千日元。', '千円です。');
INSERT INTO SEARCH_INDEX VALUES ('3^0^2^1^1^1', '那麼，請給我這個。', '那么，请给我这个。', 'じゃ、これをください。');
INSERT INTO SEARCH_INDEX VALUES ('4^0^0^1^1^1', '可以試穿嗎？', '可以试穿吗？', '試着してもいいですか。');
INSERT INTO SEARCH_INDEX VALUES ('4^0^1^1^1^1', '好的，請往這邊走。', '好的，请往这边走。', 'はい、どうぞこちらへ。');

INSERT INTO VOICEDATA VALUES ('101000', NULL), ('101001', NULL), ('101100', NULL), ('101101', NULL),
  ('102000', NULL), ('102001', NULL), ('102002', NULL), ('103000', NULL), ('103001', NULL), ('103002', NULL),
  ('104000', NULL), ('104001', NULL);
INSERT INTO OTHER_VOICEDATA VALUES ('T001', NULL), ('T002', NULL), ('T003', NULL), ('T004', NULL);
