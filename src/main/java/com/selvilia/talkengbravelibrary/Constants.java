/*
 * Holds the app's fixed values: database file names, storage-location codes, keys for saved
 * settings, numeric codes for languages, test modes and answer states, and timing, count and
 * layout numbers. Every member is static, so callers read them through the class name and never
 * need an instance. The final fields are compile-time constants, so their values are built into
 * any code that uses them. The five fields declared without final are shared state that any code
 * can reassign for every reader. Different groups reuse the same small numbers, so a code only has
 * meaning within its own group.
 */
package com.selvilia.talkengbravelibrary;

public class Constants {
    public final static String PREFERENCES_NAME = "AppPrefsFile";
    /**
     * The two storage-location codes are 1 and 2, so 0 or any other number matches neither.
     */
    public final static int FILES_DIR_TYPE = 1;
    public final static int EXTERNAL_STORAGE_TYPE = 2;

    /**
     * Each database comes as a source name and a target name. The source names end in a different
     * extension from the target names, so the two strings of a pair must not be swapped.
     */
    public final static String COURSES_DB_NAME_SOURCE = "courses.sqlite.mp3";
    public final static String COURSES_DB_NAME_TARGET = "courses.db";

    public final static String USERDB_NAME_SOURCE = "userdata.sqlite.mp3";
    public final static String USERDB_NAME_TARGET = "userdata.db";

    public final static String WORDDB_NAME = "xyphonics.sqlite.mp3";

    /**
     * Key strings for saved settings. Stored values are looked up by the text, not by the
     * constant's name. Changing the text leaves anything already saved under the old text
     * unreachable.
     */
    public static final String kAlreadyShowFirstUseScreenKey = "AlreadyShowFirstUseScreen";

    public static final String kRecentSearchLangKey = "RecentSearchLang";
    public static final String kTransLanguageKey = "TransLanguage";
    /**
     * This cap of 150 matches the fifth rating threshold below, but nothing ties the two together.
     * Changing one does not change the other.
     */
    public static final int kMaxSearchCountToDisplay = 150;

    public static final int ACTION_BAR_HEIGHT = 58;

    /**
     * The language codes run from 1 to 5. The pinyin code of 999 is placed well outside that run,
     * so it can never collide with a language code.
     */
    public static final int ENGLISH_LANGUAGE = 1;
    public static final int T_CHINESE_LANGUAGE = 2;
    public static final int S_CHINESE_LANGUAGE = 3;
    public static final int JAPANESE_LANGUAGE = 4;
    public static final int KOREAN_LANGUAGE = 5;
    public static final int CHINESE_PINYIN = 999;

    public static final int GROUP_BY_LETTER = 1;
    public static final int GROUP_BY_PHONET = 2;
    public static final String kGetLTTCInfoWebServiceURL = "http://www.vendor.example/LTTCWebServices/LTTCWebServices.asmx";

    /**
     * The rating thresholds rise in steps of 30: 30, 60, 90, 120 and 150. Any change should keep
     * them in increasing order.
     */
    public static final int k1stActiveCountToPromptAskRatingKey = 30;
    public static final int k2ndActiveCountToPromptAskRatingKey = 60;
    public static final int k3rdActiveCountToPromptAskRatingKey = 90;
    public static final int k4thActiveCountToPromptAskRatingKey = 120;
    public static final int k5thActiveCountToPromptAskRatingKey = 150;
    public static final String kAudioPanelOpenStatusKey = "AudioPanelOpenStatus";
    public static final String kQuestionCountTypeKey = "QuestionCountType";
    public static final String kDisplayModeKey = "DisplayMode";
    public static final String kLastFuncIndexKey = "LastFuncIndex";
    public static final String kLastTabIndexKey = "LastTabIndex";

    public static final String kLastSearchFirstVisibleRowKey = "LastSearchFirstVisibleRow";
    public static final String kLastSearchResultSelectedRowKey = "LastSearchResultSelectedRow";
    public static final String kLastSearchKeywordKey = "LastSearchKeyword";
    public static final String kLastBookmarkSelectionKey = "LastBookmarkSelection";
    public static final String kLastBookmarkFirstVisibleRowKey = "LastBookmarkFirstVisibleRow";

    public static final String kLastTestIndexKey = "LastTestIndex";
    public static final String kTestWordTypeKey = "TestWordType";
    public static final String kUseDontKnowWordOnlyKey = "UseDontKnowWordOnly";
    public static final String kTestUseDontKnowWordOnlyKey = "TestUseDontKnowWordOnly";
    public static final String kTestQuestionTypeKey = "TestQuestionType";
    public static final String kTestReadWordTimesKey = "TestReadWordTimes";
    public static final String kTableIDKey = "TableID";
    public static final String kLessonOpenPanelKey = "LessonOpenPanel";
    public static final String kLastLessonTypeKey = "LastLessonType";
    public static final String kLastLessonCategoryKey = "LastLessonCategory";
    public static final String kLastLessonSubCategoryKey = "LastLessonSubCategory";
    public static final String kLastLessonIndexKey = "LastLessonIndex";
    public static final String kLastSectionIndexKey = "LastSectionIndex";
    public static final String kPlaySoundSpeed = "PlaySoundSpeed";
    public static final String kLessonShowHiraganaKey = "LessonShowHiragana";
    public static final String kAutoPlayNextKey = "AutoPlayNext";
    public static final String kBookmarkMemorizedStatusKey = "BookmarkMemorizedStatus";
    public static final String kCurBookmarkNameKey = "CurBookmarkName";
    public static final String kLastLessonContentScrollPositionKey = "LastLessonContentScrollPosition";
    public static final String kBackgroundPlayKey = "BackgroundPlay";

    public static final String kListeningTestAnswerTimeKey = "ListeningTestAnswerTime";
    public static final String kVocabularyTestAnswerTimeKey = "VocabularyTestAnswerTime";
    public static final String kGrammarTestAnswerTimeKey = "GrammarTestAnswerTime";
    public static final String kTestAnswerTimeKey = "TestAnswerTime";
    public static final String kWordOrderTestAnswerTimeKey = "WordOrderTestAnswerTime";
    public static final String kUnitTestQuestionCountKey = "UnitTestQuestionCount";
    public static final String kUnitTestWordTypeKey = "UnitTestWordType";
    public static final String kReadIndexKey = "ReadIndex";
    public static final String kFontSizeKey = "FontSize";

    public static final String kImageFileNameExtension = "png";

    public static final String kDefaultAudioFileName = "word_audio_file.aac";
    public static final String k2ndAudioFileName = "word_audio_file.mp3";
    public static final String kDefaultRecordWordFileName = "recorded_word_file.caf";

    /**
     * Opening and closing markers that enclose a span of kana in text. The two strings must stay a
     * matching pair.
     */
    public static final String kKanaStartTag = "<H>";
    public static final String kKanaEndTag = "</H>";

    /**
     * Six-digit hex RGB colour string in the "#rrggbb" form.
     */
    public static final String kLessonContentBkgroundColor = "#fff7d3";

    /**
     * The question states are numbered 1 to 3 in the order a question passes through them: start,
     * option chosen, then the correct option hinted.
     */
    public static final int kStartOfQuestionStatus = 1;
    public static final int kChooseOptionStatus = 2;
    public static final int kHintCorrectOptionStatus = 3;

    public static final int kCorrectOptionIconType = 1;
    public static final int kHintOptionIconType = 2;

    public static final int kBookmarkSource = 2;
    public static final int kLevelCategorySource = 1;

    public static final int kReadBookmarkItem_Mode = 1;
    public static final int kReadWordDetail_Mode = 2;
    public static final int kReadDialog_Mode = 3;

    public static final double kDelayTimeToStartTest = 1.0;
    public static final int kDefaultGrammarTestAnswerTime = 30;
    public static final int kDefaultVocabularyTestAnswerTime = 20;
    public static final int kDefaultListeningTestAnswerTime = 30;
    public static final int kDefaultWordOrderTestAnswerTime = 40;
    /**
     * Derived from the normal seconds value below, converted to milliseconds. For example, 2.5f *
     * 1000 gives 2500.0, and the long cast gives 2500. This works despite the later declaration
     * because the referenced field is a compile-time constant.
     */
    public static final long kMinimumTimeToKeepAnswer = (long)(Constants.kMinimumTimeToKeepAnswer_Nomral * 1000); // in miliseconds
    public static final long kTimeIntervalToFlashCorrectAnswer = 400; // in miliseconds
    public static final long kTimeDelayToHintOption = 2000; // in miliseconds.
    /**
     * These two values are in seconds, while the neighbouring long values are in milliseconds.
     * Convert the units when combining them.
     */
    public static final float kMinimumTimeToKeepAnswer_Nomral = 2.5f; //in seconds
    public static final float kMinimumTimeToKeepAnswer_Short = 1.0f; //in seconds

    /**
     * The flash counts and timer durations come in Normal and Short pairs, matching the two
     * answer-flash modes further down.
     */
    public static final int kNormalAnswerFlashTimes = 5;
    public static final int kShortAnswerFlashTimes = 3;

    public static final float kNormalAnswerFlashTimerDuration = 0.3f;
    public static final float kShortAnswerFlashTimerDuration = 0.2f;
    public static final int kPracticeResultBackgroundImageLayoutLeftMargin = 15;

    /**
     * Together these bound the size of a test to between 10 and 50 words. The minimum must stay no
     * larger than the maximum.
     */
    public static final int kMaximunWordCountForTest = 50;
    public static final int kMinimunWordCountForTest = 10;
    public static final int kMaxWordCountForMemorizePractice = 30;

    public static final long kTimeDurationToClosePanel = 4000; // in miliseconds.

    /**
     * Word filter codes 1 to 4: all words, known words, words the user doesn't know, and words the
     * user pre-ordered.
     */
    public static final int kAllWords = 1;
    public static final int kKnowWords = 2;
    public static final int kDontKnowWords = 3; // Don't know by user
    public static final int kPreOrderWords = 4; // Pre-order by user

    public static final long kDelayTimeToRead = 1000; // in miliseconds.

    /**
     * These question types start at 0, unlike most groups here, which start at 1.
     */
    public static final int kAnswerTranslationQuestionType = 0;
    public static final int kAnswerWordQuestionType = 1;

    /**
     * 0 selects the Normal and 1 selects the Short flash values declared above.
     */
    public static final int kAnswerFlashTime_Normal = 0;
    public static final int kAnswerFlashTime_Short = 1;

    public static final int kAnswerCorrect = 2;
    public static final int kUnAnswerCorrect = 3;

    public static final int kDefaultAnswerTimeForMemorize = 3;

    public static final String kWordIDKey = "WordID";


    public static final int kWordBackgroundImageLayoutLeftMargin = 15;
    public static final int kWebContentLeftMargin = 3;
    public static final int kWebContentTopMargin = 5;
    public static final int kWebContentBottomMargin = 10;

    public static final int kMinimumResponseTime = 4;

    /**
     * In milliseconds: 30000 ms is 30 seconds.
     */
    public static final int kTimeout = 30000;//timeout 30 sec

    /**
     * Vocabulary section, conversation lesson and pattern-sentence section all share the value 1.
     * Compare a value only with constants of the same kind.
     */
    public static final int kVocabularySection = 1;
    public static final int kConversationLesson = 1;
    public static final int kPatternSentenceSection = 1;
    public static final int kConversationSection = 3;
    public static final int kRelatedPatternSection = 4;
    public static final int kUsefulInformationSection = 5;

    /**
     * These group types are not final, so an assignment anywhere changes the value for every
     * reader.
     */
    public static int kSubGroupType = 2;
    public static int kMainGroupType = 1;

    public static final int kBookmarkViewWidth_Tablet = 580;
    public static final int kBookmarkViewHeight_Tablet = 640;

    public static final int kKana_DataType = 1;
    public static final int kWord_DataType = 2;

    /**
     * The three delays are also not final, so they can be changed at run time for all users of the
     * class. Their values of 1000, 300 and 700 carry no unit in the code.
     */
    public static int kSelectLessonDelayTime = 1000;
    public static int kSelectLessonDelayTimeAfterScrollToItem = 300;
    public static int kScrollToItemDelayTime = 700;

}
