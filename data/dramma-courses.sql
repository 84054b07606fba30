-- Content database of com.selvilia.drammajapaneselibrary (read only at run time).
-- Built with: python3 data/build_db.py src/main/assets/dramma_courses.sqlite.mp3 data/dramma-courses.sql data/dramma-courses-rows.sql
-- The start Activity copies the asset to FileLib.getExternalDataFileDir(ctx) + "/dramma_courses.db", where tool/DataAccess opens it.
--
-- Cell formats (tool/DataAccess and Utilities parse them):
--   Japanese markup: a kanji word is followed by its reading, "<K>漢字</K><H>かんじ</H>". With hiragana shown the reading
--     becomes ruby over the kanji; otherwise <K>/</K> are dropped and <H>…</H> is removed.
--   "<BREAK>" inside a sentence is a line break on the lesson page.
--   Voice ids: all digits and 6 or more long -> VOICEDATA; any other id -> OTHER_VOICEDATA. A voice id holds no ";".
-- Lesson page built from CONVERSATION by Utilities.setConversationWebContent (for the templates' script and CSS): each
--   sentence is a <table class="sentence_table"> with id "DD-00-SS" (Japanese line) and, in display mode 1, one with id
--   "DD-01-SS" (translation line), DD = DIALOG_INDEX, SS = sentence index, 2 digits; in each table an element
--   <span class="indicator" id="indicator-<table id>"> that hideindicator()/showindicator(id) hide/show; links
--   "vid:voiceID;DD-00-SS;readIndex" and "bookmark:cat^sub^DD^SS"; CSS classes speaker, sentence, translation,
--   bookmark_on, bookmark_off, CAT1, RTWORD.

-- One row per category, listed in CATEGORY_INDEX order. CATEGORY_INDEX is 1, 2, 3 … (= list position + 1).
CREATE TABLE CATEGORY (
    CATEGORY_INDEX INTEGER PRIMARY KEY,  -- 1-based, no gaps
    TCH_NAME TEXT NOT NULL,              -- Traditional Chinese name
    SCH_NAME TEXT NOT NULL,              -- Simplified Chinese name
    JPN_NAME TEXT NOT NULL,              -- Japanese name, plain text
    ENG_NAME TEXT NOT NULL               -- English name
);

-- One row per lesson. Lessons of a category are listed in SUBCAT_ID order; SUBCAT_ID is unique over all categories and
-- grows with the list order (the free version locks every lesson with SUBCAT_ID >= Utilities.m_iStartDisabledSubgroupID).
CREATE TABLE SUBCATEGORY (
    SUBCAT_ID INTEGER PRIMARY KEY,       -- lesson id, shown zero-padded to 3 digits in the title
    CATEGORY_INDEX INTEGER NOT NULL,     -- CATEGORY.CATEGORY_INDEX
    TCH_NAME TEXT NOT NULL,              -- title, Traditional Chinese
    SCH_NAME TEXT NOT NULL,              -- title, Simplified Chinese
    JPN_NAME TEXT NOT NULL,              -- title, Japanese with <K>…</K><H>…</H> markup
    JPN_AUDIO_ID TEXT NOT NULL,          -- voice id of the spoken title (non-digit id, e.g. "T001", so OTHER_VOICEDATA)
    EXPLAIN_TCH TEXT NOT NULL,           -- explanation (HTML allowed), Traditional Chinese
    EXPLAIN_SCH TEXT NOT NULL            -- explanation (HTML allowed), Simplified Chinese
);

-- One row per dialog (data.Dialog) of a lesson, read in DIALOG_INDEX order (0, 1, 2 …). A dialog holds one or more
-- sentences; in each of the six text cells the sentences (or speakers) are joined with "||", the n-th part of every
-- cell belonging to sentence n (0-based), so all six cells have the same number of parts.
--   JPN_SENTENCES part: "japanese sentence with markup##voiceID", e.g. "<K>元気</K><H>げんき</H>です。##100101"
--   TCH_SENTENCES / SCH_SENTENCES part: the plain translation of that sentence.
--   *_SPEAKERS part: the speaker's name of that sentence in that language.
-- Bookmark keys and page ids address a sentence as (DIALOG_INDEX, sentence index).
CREATE TABLE CONVERSATION (
    SUBCAT_ID INTEGER NOT NULL,          -- SUBCATEGORY.SUBCAT_ID
    DIALOG_INDEX INTEGER NOT NULL,       -- 0-based order within the lesson
    TCH_SPEAKERS TEXT NOT NULL,          -- "speaker||speaker||…"
    SCH_SPEAKERS TEXT NOT NULL,
    JPN_SPEAKERS TEXT NOT NULL,
    TCH_SENTENCES TEXT NOT NULL,         -- "translation||translation||…"
    SCH_SENTENCES TEXT NOT NULL,
    JPN_SENTENCES TEXT NOT NULL,         -- "sentence##voiceID||sentence##voiceID||…" (voice ids all digits, >= 6 long)
    PRIMARY KEY (SUBCAT_ID, DIALOG_INDEX)
);

-- One row per test question of the unit test.
CREATE TABLE PRACTICES (
    PRACTICE_NUMBER INTEGER PRIMARY KEY, -- unique question number
    MAINCATEGORY INTEGER NOT NULL,       -- CATEGORY.CATEGORY_INDEX
    SUBCATEGORY INTEGER NOT NULL,        -- SUBCATEGORY.SUBCAT_ID the question comes from (its title/explanation is the analysis)
    DIALOG TEXT NOT NULL,                -- "speaker##sentence||speaker##sentence…", sentences may carry <K>/<H> markup
    OPTIONS TEXT NOT NULL,               -- exactly three options "o1||o2||o3"
    ANSWER INTEGER NOT NULL              -- 1-based number of the correct option in OPTIONS
);

-- One row per searchable sentence (or lesson title). Search runs LIKE '%keyword%' on TCH, SCH (Chinese search) or JPN
-- (Japanese search), all three plain text without markup.
--   KEY = "subCatID^index^subIndex^categoryIndex^contentType^lessonType":
--     subCatID = SUBCATEGORY.SUBCAT_ID; index = CONVERSATION.DIALOG_INDEX; subIndex = sentence index in that dialog;
--     categoryIndex = CATEGORY_INDEX - 1 (0-based position in the category list); contentType = 1 (conversation);
--     lessonType = 1 (conversation lesson). E.g. "3^0^1^1^1^1".
CREATE TABLE SEARCH_INDEX (
    KEY TEXT NOT NULL,
    TCH TEXT NOT NULL,                   -- Traditional Chinese translation
    SCH TEXT NOT NULL,                   -- Simplified Chinese translation
    JPN TEXT NOT NULL                    -- Japanese sentence, plain (kanji kept, no markup, no voice id)
);

-- Audio of the sentence voice ids (all digits, 6 or more long), e.g. "100101". VDATA NULL: build_db.py fills a tone.
CREATE TABLE VOICEDATA (
    VID TEXT PRIMARY KEY,
    VDATA BLOB
);

-- Audio of every other voice id (the lesson titles' JPN_AUDIO_ID, e.g. "T001"). VDATA NULL: build_db.py fills a tone.
CREATE TABLE OTHER_VOICEDATA (
    VID TEXT PRIMARY KEY,
    VDATA BLOB
);
