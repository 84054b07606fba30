package com.selvilia.drammajapaneselibrary;

public class Constants {
    /**
     * The start Activity copies each asset (".sqlite.mp3", kept uncompressed) to its ".db" name in
     * FileLib.getExternalDataFileDir(ctx); tool/DataAccess and tool/UserDataAccess open them there.
     */
    public final static String COURSES_DB_NAME_SOURCE = "dramma_courses.sqlite.mp3";
    public final static String COURSES_DB_NAME_TARGET = "dramma_courses.db";

    public final static String USERDB_NAME_SOURCE = "userdata.sqlite.mp3";
    public final static String USERDB_NAME_TARGET = "userdata.db";

    // delays in milliseconds
    public static int kSelectLessonDelayTime = 1000;
    public static int kSelectLessonDelayTimeAfterScrollToItem = 300;
    public static int kScrollToItemDelayTime = 700;
}
