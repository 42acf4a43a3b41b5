/*
 * Keeps two kinds of content record in a local SQLite database, a table of single emotions and a
 * table of multicontents, and converts rows to EmotionLocal and Multicontent objects and back.
 * Every read runs SELECT * and parses the columns by position, and most lookups then filter the
 * whole list in Java rather than in SQL. All methods share the one db handle opened in the
 * constructor. onUpgrade swaps in the handle it is given so it can read the old rows, rebuild both
 * tables through onCreate and reinsert the rows through the same add methods, which skip
 * duplicates. Multicontent lists come back sorted by Multicontent.getByCreatedAt(), while emotion
 * lists keep the table's row order.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * As an SQLiteOpenHelper subclass, Android calls onCreate when the database file is new and
 * onUpgrade when the stored version is below DATABASE_VERSION, both from the getWritableDatabase
 * call in the constructor.
 */
public class DbHandler extends SQLiteOpenHelper {


    // Database related strings
    public static final String tag = "com.cb.emotions";
    /**
     * Raising this number makes the next open run onUpgrade, which drops and recreates both tables
     * and copies the old rows back in.
     */
    private static final int DATABASE_VERSION = 18;

    // change this for the project with the name to prevent ovewriting stuff
    private static final String DATABASE_NAME = "emotions_db";


    // datatbase object
    SQLiteDatabase db = null;
    /**
     * Holds the emotion rows that onUpgrade reads before it drops the table, so they can be
     * reinserted afterwards.
     */
    ArrayList<EmotionLocal> emotions = new ArrayList<EmotionLocal>();


    // Database Tables to use in localdb
    private static final String TABLE_EMOTION = "emotions";
    /**
     * The names are spliced directly into SQL strings, so they must stay valid unquoted SQLite
     * identifiers.
     */
    private static final String TABLE_MULTICONTENTS = "multicontents";


    // Table TABLE_EMOTION strings with table keys
    private static final String KEY_ID = "_id";
    /**
     * The declaration order in CREATE_EMOTIONS_TABLE fixes the column positions that parseCursor
     * reads by index. A new column belongs at the end, or every later index in parseCursor must
     * shift.
     */
    private static final String KEY_PERMALINK = "permalink";
    private static final String KEY_LOCAL_VIDEO_PATH = "vid_local_path";
    private static final String KEY_SERVER_VIDEO_PATH = "vid_server_path";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_RECOGNITION_PATH_FILE = "img_recognition_file";
    private static final String KEY_FINISHED_DOWNLOADING = "download_finish";
    private static final String KEY_TIMES_RECOGNIZED = "img_recognitions_count";
    private static final String KEY_IS_MULTICONTENT = "multicontent";
    private static final String KEY_MULTI_CODE = "multicontent_code";
    private static final String KEY_SERVER_IMAGE_URL = "img_server_url";
    private static final String KEY_LOCAL_IMAGE_URL = "img_local_url";
    private static final String KEY_LOCAL_IMAGE_DOWNLOADED = "img_local_downloaded";
    private static final String KEY_VID_UPLOAD_BLOCK = "vid_upload_block";
    private static final String KEY_IMG_UPLOAD_BLOCK = "img_upload_block";
    private static final String KEY_IMG_LAST_SEEN = "last_seen";
    private static final String KEY_IS_MULTIVIDEO = "multivideo";
    private static final String KEY_TIME_LEFT = "time_left";
    private static final String KEY_VIEWED = "viewed";
    private static final String KEY_PRINT_ORDER_ID = "print_order_id";


    // Table TABLE_MULTICONTENTS keys
    private static final String MULTI_KEY_ID = "_id";
    /**
     * The column names repeat those of the emotions table, but the positions differ;
     * parseCursorMulti depends on the order in CREATE_MULTICONTENTS_TABLE.
     */
    private static final String MULTI_KEY_PERMALINK = "permalink";
    private static final String MULTI_KEY_LOCAL_VIDEO_PATH = "vid_local_path";
    private static final String MULTI_KEY_SERVER_VIDEO_PATH = "vid_server_path";
    private static final String MULTI_KEY_CREATED_AT = "created_at";
    private static final String MULTI_KEY_FINISHED_DOWNLOADING = "download_finish";
    private static final String MULTI_KEY_PRIVATE_CODE = "private_code";
    private static final String MULTI_KEY_CONFIGURATION_CODE = "config_code";
    private static final String MULTI_KEY_IMAGE_SERVER_URL = "image_url";
    private static final String MULTI_KEY_IMAGE_LOCAL_URL = "image_url_local";
    private static final String MULTI_KEY_VID_PERMALINK = "vid_permalink";
    private static final String MULTI_KEY_TIME_LEFT = "time_left";
    private static final String MULTI_KEY_VIEWED = "viewed";
    private static final String MULTI_KEY_LAST_SEEN = "last_seen";
    private static final String MULTI_KEY_PRINT_ORDER_ID = "print_order_id";


    /* Constructor method to init database */
    public DbHandler(Context context) {
        // A null CursorFactory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here triggers onCreate or onUpgrade when the file is new or
        // DATABASE_VERSION has changed. Both run inside this call, before db holds the handle, so
        // onUpgrade reads and writes its rows through the handle it is handed.
        db = getWritableDatabase();
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Any failure here is only logged and not rethrown, so opening still completes even if a
        // table was not created.
        try {
            // IMPORTANT: Drop only to build the first TIME!!!!
            // IMPORTANTE: Check data will be deleted
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMOTION);
            // Dropping first lets onUpgrade reuse this method to rebuild the tables from scratch.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MULTICONTENTS);

            /**
             * EMOTION TABLE
             * created_at: Creation of the object to allow downloading of videos in background
             * download_finish: Flag to check if video finished downloading (Boolean)
             */
            String CREATE_EMOTIONS_TABLE = "CREATE TABLE " + TABLE_EMOTION + "("
                    + KEY_ID + " INTEGER PRIMARY KEY,"
                    + KEY_PERMALINK + " TEXT,"
                    + KEY_LOCAL_VIDEO_PATH + " TEXT,"
                    + KEY_SERVER_VIDEO_PATH + " TEXT,"
                    + KEY_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + // This sets the time automatically of EmotionLocal creation. Use for download video in background
                    KEY_RECOGNITION_PATH_FILE + " TEXT,"
                    + KEY_FINISHED_DOWNLOADING + " INTEGER DEFAULT 0,"
                    + KEY_TIMES_RECOGNIZED + " INTEGER DEFAULT 0,"
                    + // is composite? 0:false 1:true
                    KEY_IS_MULTICONTENT + " INTEGER DEFAULT 0,"
                    + KEY_MULTI_CODE + " TEXT,"
                    + KEY_SERVER_IMAGE_URL + " TEXT,"
                    + KEY_LOCAL_IMAGE_URL + " TEXT,"
                    + KEY_LOCAL_IMAGE_DOWNLOADED + " INTEGER DEFAULT 0,"
                    + KEY_VID_UPLOAD_BLOCK + " INTEGER DEFAULT 0,"
                    + KEY_IMG_UPLOAD_BLOCK + " INTEGER DEFAULT 0,"
                    + KEY_IMG_LAST_SEEN + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + KEY_IS_MULTIVIDEO + " INTEGER DEFAULT 0,"
                    + KEY_TIME_LEFT + " INTEGER DEFAULT 0,"
                    + KEY_VIEWED + " INTEGER DEFAULT 0,"
                    + KEY_PRINT_ORDER_ID + " TEXT"
                    + ")";

            // Created with no rows. Column defaults such as 0 for the flags apply only when an
            // insert leaves that column out.
            db.execSQL(CREATE_EMOTIONS_TABLE);
            ELog.d(tag, "CREATED " + TABLE_EMOTION + " Table");
            /**
             * MULTICONTENT TABLE
             */
            String CREATE_MULTICONTENTS_TABLE = "CREATE TABLE " + TABLE_MULTICONTENTS + "("
                    + MULTI_KEY_ID + " INTEGER PRIMARY KEY,"
                    + MULTI_KEY_PERMALINK + " TEXT,"
                    + MULTI_KEY_LOCAL_VIDEO_PATH + " TEXT,"
                    + MULTI_KEY_SERVER_VIDEO_PATH + " TEXT,"
                    + MULTI_KEY_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    + MULTI_KEY_FINISHED_DOWNLOADING + " INTEGER DEFAULT 0,"
                    + MULTI_KEY_PRIVATE_CODE + " TEXT,"
                    + MULTI_KEY_CONFIGURATION_CODE + " TEXT,"
                    + MULTI_KEY_IMAGE_SERVER_URL + " TEXT,"
                    + MULTI_KEY_IMAGE_LOCAL_URL + " TEXT,"
                    + MULTI_KEY_VID_PERMALINK + " TEXT,"
                    + MULTI_KEY_TIME_LEFT + " INTEGER,"
                    + MULTI_KEY_VIEWED + " INTEGER,"
                    + MULTI_KEY_LAST_SEEN + " TEXT,"
                    + MULTI_KEY_PRINT_ORDER_ID + " TEXT"
                    + ")";
            // Unlike the emotions table, time_left and viewed have no default and last_seen is
            // TEXT, so these stay NULL unless an insert supplies them.
            db.execSQL(CREATE_MULTICONTENTS_TABLE);
            ELog.d(tag, "CREATED multicontent Table");
        }catch (Exception e) {
            // The exception itself is dropped, and only this fixed message reaches the log.
            ELog.d(tag, "Something went wrong creating DB");
        }
    }

    /// Upgrading Tables
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Starts empty so the reinsertion loop below does nothing if reading the old table fails.
        ArrayList<Multicontent> multicontents = new ArrayList<Multicontent>();
        // getAllEmotions, getAllMulticontents and the add methods all go through this.db, so the
        // handle passed in has to be stored before any of them run.
        this.db = db;
        try {
            ELog.d(tag, "Trying to save emotions: ");
            // If this read throws, for example because the table is missing, the catch below
            // swallows it, emotions keeps its earlier contents, and the upgrade goes on with
            // whatever was read.
            emotions = getAllEmotions();
            multicontents = getAllMulticontents();
            ELog.d(tag, "Number of saved EmotionLocals: " + emotions.size());
        } catch (Exception e) {
        }
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMOTION);
        // onCreate drops both tables again before creating them, so the two drops here are
        // repeated there.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MULTICONTENTS);
        // Create tables again (empty tables)
        onCreate(db);
        //insert the emotions when upgrading (use with care to prevent recurrent onUpgrades)
        if(emotions.size()>0){
            // Rows go back in the order getAllEmotions returned them. _id is not copied, so SQLite
            // assigns fresh ids starting from 1 in that order.
            for(EmotionLocal em: emotions){
                // addEmotion skips an emotion whose permalink is already present, so of two old
                // rows with the same permalink only the first survives the upgrade.
                addEmotion(em);
            }
        }
        //insert multicontents back when upgrading
        if(multicontents.size()>0){
            // Multicontents are reinserted in created_at order, because getAllMulticontents sorts
            // them, and they also receive new _id values.
            for(Multicontent mc : multicontents){
                // addMulticontent deduplicates by video permalink, so old rows that share one
                // collapse to the first in sorted order.
                addMulticontent(mc);
            }
        }
    }

    /**
     * EMOTION METHODS
     * All methods to deal with EmotionLocal
     */
    //Add new emotion
    public void addEmotion(EmotionLocal emotionNew) {
        // findEmotion loads and scans every emotion row, so each insert costs a full table read.
        if (findEmotion(emotionNew.getPermalink()) != null) {
            ELog.d(tag, "Trying to add emotion. It already exists.");
            return;
        }
        // Errors while building or inserting are caught and logged, so the caller cannot tell
        // whether a row was written.
        try {
            ContentValues values = new ContentValues();
            // KEY_ID is never put, so SQLite assigns the INTEGER PRIMARY KEY itself; the id on
            // emotionNew is ignored.
            values.put(KEY_PERMALINK, emotionNew.getPermalink());
            values.put(KEY_LOCAL_VIDEO_PATH, emotionNew.getVid_path_local());
            values.put(KEY_SERVER_VIDEO_PATH, emotionNew.getVid_path_server());
            values.put(KEY_CREATED_AT, emotionNew.getCreated_at());
            values.put(KEY_RECOGNITION_PATH_FILE, emotionNew.getLocal_recognition_file_path());
            values.put(KEY_FINISHED_DOWNLOADING, emotionNew.getVideoDownloaded());
            values.put(KEY_TIMES_RECOGNIZED, emotionNew.getNumRecognitions());
            values.put(KEY_IS_MULTICONTENT, emotionNew.getIsMulticontent());
            values.put(KEY_MULTI_CODE, emotionNew.getMulticontentCode());
            values.put(KEY_SERVER_IMAGE_URL, emotionNew.getImg_path_server());
            values.put(KEY_LOCAL_IMAGE_URL, emotionNew.getImg_path_local());
            values.put(KEY_LOCAL_IMAGE_DOWNLOADED, emotionNew.getImageDownloaded());
            values.put(KEY_IMG_UPLOAD_BLOCK, emotionNew.getDownloadingImg());
            values.put(KEY_VID_UPLOAD_BLOCK, emotionNew.getDownloadingVideo());
            values.put(KEY_IMG_LAST_SEEN, emotionNew.getLast_seen_at());
            values.put(KEY_IS_MULTIVIDEO, emotionNew.getIsMultivideo());
            values.put(KEY_TIME_LEFT, emotionNew.getTimeLeft());
            values.put(KEY_VIEWED, emotionNew.getViewed());
            values.put(KEY_PRINT_ORDER_ID, emotionNew.getPrint_order_id());
            // Inserting Row
            db.insert(TABLE_EMOTION, null, values);
        } catch (Exception e) {
            ELog.d(tag, "Error creating object emotion.");
        }
        ELog.d(tag, "Emotion added succesfully to local DB");
    }


    /**
     * Get all of the emotionstored in the database
     *
     * @return
     */
    public ArrayList<EmotionLocal> getAllEmotions() {
        // The empty list is replaced by the result of parseCursor.
        ArrayList<EmotionLocal> emotionsList = new ArrayList<EmotionLocal>();
        String selectQuery = "SELECT  * FROM " + TABLE_EMOTION;
        // There is no ORDER BY, so the order is whatever SQLite returns, which callers such as
        // deleteOldEmotion and findEmotion inherit.
        Cursor cursor = db.rawQuery(selectQuery, null);
        // parseCursor closes the cursor, so the caller does not need to.
        emotionsList = parseCursor(cursor);
        return emotionsList;
    }

    /**
     * Each emotion's files are removed through EmotionLocal.removeFiles with the given activity.
     * Every multicontent row is then deleted by its _id, while the emotion rows themselves stay in
     * the table.
     */
    public void removeAllEmotions(Activity activity) {
        // remove the files of all emotions
        ArrayList<EmotionLocal> emotions = getAllEmotions();
        // The local list shadows the emotions field, so the field that onUpgrade uses is not
        // touched.
        for (int i = 0; i < emotions.size(); i++) {
            emotions.get(i).removeFiles(activity);
        }
        // remove all multicontents
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        // Each iteration issues one DELETE, so n multicontents mean n statements outside any
        // shared transaction.
        for (Multicontent multicontent: multicontents) {
            deleteMulticontent(multicontent);
        }
    }



    /**
     * getCleanEmotions returns only emotions with the image
     *
     * @return ArrayList<EmotionLocal>
     */
    public ArrayList<EmotionLocal> getCleanEmotions() {
        // The filter runs in Java over the full table, not in the SQL query.
        ArrayList<EmotionLocal> emotionsList = getAllEmotions();
        ArrayList<EmotionLocal> cleanEmotionsList = new ArrayList<EmotionLocal>();
        for (EmotionLocal emotionLocal : emotionsList) {
            // A row is kept only when its local image path is non-null, not empty, and not the
            // literal text "null". For example, a row whose path column holds "null" is dropped.
            if (emotionLocal.getImg_path_local() != null && !emotionLocal.getImg_path_local().equals("") && !emotionLocal.getImg_path_local().equals("null")) {
                cleanEmotionsList.add(emotionLocal);
            }
        }
        return cleanEmotionsList;
    }

    /**
     * Get all emotions from a particular printer
     * @param printer_id
     * @return
     */
    public ArrayList<EmotionLocal> getEmotionsByPrintID(String printer_id) {
        ArrayList<EmotionLocal> emotionsList = new ArrayList<EmotionLocal>();
        // The argument is bound through the ? placeholder, while the wildcards are added around it
        // below.
        String selectQuery = "SELECT  * FROM " + TABLE_EMOTION + " WHERE " + KEY_PRINT_ORDER_ID + " LIKE ?";
        // Wrapping the value in % makes this a substring match. For example, "12" matches print
        // order ids "12", "A12B" and "312". A % or _ inside printer_id also acts as a wildcard.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + printer_id + "%"});
        emotionsList = parseCursor(cursor);
        return emotionsList;
    }

    /**
     * Starts from getCleanEmotions, so only emotions with a usable local image are considered.
     */
    public ArrayList<EmotionLocal> getAllNonMultiEmotions() {
        ArrayList<EmotionLocal> nonMultiEmotions = new ArrayList<EmotionLocal>();
        // avoid multiemotions
        for (EmotionLocal emotionLocal : getCleanEmotions()) {
            // The two checks below only log. The decision to keep a row is made separately.
            if (emotionLocal.getIsMultivideo() == 1) {
                ELog.d(tag, "found multivideo: " + emotionLocal.getPermalink());
            }
            if (emotionLocal.getIsMulticontent() == 1) {
                ELog.d(tag, "found multicontent: " + emotionLocal.getPermalink());
            }

            // For example, multicontent 0 with any multivideo value is kept, multicontent 1 with
            // multivideo 1 is kept, and multicontent 1 with multivideo 0 is dropped.
            if (emotionLocal.getIsMulticontent() == 0 || emotionLocal.getIsMultivideo() == 1) { // Avoid multicontent unless it is a multivideo
                nonMultiEmotions.add(emotionLocal);
            }
        }
        return nonMultiEmotions;
    }


    /**
     * Removes an EmotionLocal from localDB
     *
     * @param emotionLocal
     */
    public void deleteEmotionLocal(EmotionLocal emotionLocal) {
        // Matches on _id alone, so the object must carry the id read from the table. A missing id
        // deletes nothing.
        db.delete(TABLE_EMOTION, KEY_ID + " = ?", new String[]{String.valueOf(emotionLocal.get_id())});
    }

    /**
     * Removes a Multicontent from localDB
     *
     * @param multicontent
     */
    public void deleteMulticontent(Multicontent multicontent) {
        // Deletes only the row with this _id. Emotion rows that share its permalink are not
        // touched.
        db.delete(TABLE_MULTICONTENTS, MULTI_KEY_ID + " = ?", new String[]{String.valueOf(multicontent.get_id())});
    }

    //Update single emotion
    public void updateEmotion(EmotionLocal emotionLocal) {
        // created_at is not written, so an update keeps the creation time stored when the row was
        // inserted.
        ContentValues values = new ContentValues();
        values.put(KEY_PERMALINK, emotionLocal.getPermalink());
        values.put(KEY_LOCAL_VIDEO_PATH, emotionLocal.getVid_path_local());
        values.put(KEY_SERVER_VIDEO_PATH, emotionLocal.getVid_path_server());
        values.put(KEY_RECOGNITION_PATH_FILE, emotionLocal.getLocal_recognition_file_path());
        values.put(KEY_FINISHED_DOWNLOADING, emotionLocal.getVideoDownloaded());
        values.put(KEY_TIMES_RECOGNIZED, emotionLocal.getNumRecognitions());
        values.put(KEY_IS_MULTICONTENT, emotionLocal.getIsMulticontent());
        values.put(KEY_MULTI_CODE, emotionLocal.getMulticontentCode());
        values.put(KEY_SERVER_IMAGE_URL, emotionLocal.getImg_path_server());
        values.put(KEY_LOCAL_IMAGE_URL, emotionLocal.getImg_path_local());
        values.put(KEY_LOCAL_IMAGE_DOWNLOADED, emotionLocal.getImageDownloaded());
        values.put(KEY_IMG_UPLOAD_BLOCK, emotionLocal.getDownloadingImg());
        values.put(KEY_VID_UPLOAD_BLOCK, emotionLocal.getDownloadingVideo());
        values.put(KEY_IMG_LAST_SEEN, emotionLocal.getLast_seen_at());
        values.put(KEY_IS_MULTIVIDEO, emotionLocal.getIsMultivideo());
        values.put(KEY_TIME_LEFT, emotionLocal.getTimeLeft());
        values.put(KEY_VIEWED, emotionLocal.getViewed());
        values.put(KEY_PRINT_ORDER_ID, emotionLocal.getPrint_order_id());
        // The id is concatenated into the WHERE clause rather than bound, and only the row whose
        // _id equals get_id() changes. If no row matches, nothing changes and no error is raised.
        db.update(TABLE_EMOTION, values, KEY_ID + "=" + emotionLocal.get_id(), null);
    }

    // Finds an emotion with a specific permalink
    public EmotionLocal findEmotion(String permalink) {
        // Reads the whole table on every call, and the first match in table order is returned.
        ArrayList<EmotionLocal> list = getAllEmotions();
        for (EmotionLocal emotion : list) {
            // parseCursor builds the permalink with String.valueOf, so a NULL column arrives as
            // "null" and cannot throw here. A null argument never matches, because equals(null) is
            // false.
            if (emotion.getPermalink().equals(permalink)) {
                return emotion;
            }
        }
        return null;
    }

    //method to parse the cursor
    private ArrayList<EmotionLocal> parseCursor(Cursor cursor) {
        // An empty result leaves this list empty, because moveToFirst returns false and the loop
        // is skipped.
        ArrayList<EmotionLocal> localList = new ArrayList<EmotionLocal>();
        // Column positions follow the CREATE_EMOTIONS_TABLE order because the query is SELECT *.
        if (cursor.moveToFirst()) {
            do {
                EmotionLocal emotionLocal = new EmotionLocal();
                // _id is read as text and parsed back to int. Because the column is the INTEGER
                // PRIMARY KEY, the text is always an integer.
                emotionLocal.set_id(Integer.parseInt(cursor.getString(0)));
                // String.valueOf turns a NULL permalink or local video path into the
                // four-character text "null" rather than null. The other text columns keep null.
                emotionLocal.setPermalink(String.valueOf(cursor.getString(1)));
                emotionLocal.setVid_path_local(String.valueOf(cursor.getString(2)));
                emotionLocal.setVid_path_server(cursor.getString(3));
                emotionLocal.setCreated_at(cursor.getString(4));
                emotionLocal.setLocal_recognition_file_path(cursor.getString(5));
                emotionLocal.setVideoDownloaded(cursor.getInt(6));
                emotionLocal.setNumRecognitions(cursor.getInt(7));
                emotionLocal.setIsMulticontent(cursor.getInt(8));
                emotionLocal.setMulticontentCode(cursor.getString(9));
                emotionLocal.setImg_path_server(cursor.getString(10));
                emotionLocal.setImg_path_local(cursor.getString(11));
                emotionLocal.setImageDownloaded(cursor.getInt(12));
                // column 13 is vid_upload_block, column 14 is img_upload_block
                emotionLocal.setDownloadingImg(cursor.getInt(14));
                emotionLocal.setDownloadingVideo(cursor.getInt(13));
                emotionLocal.setLast_seen_at(cursor.getString(15));
                emotionLocal.setIsMultivideo(cursor.getInt(16));
                emotionLocal.setTimeLeft(cursor.getInt(17));
                // Viewed
                emotionLocal.setViewed(cursor.getInt(18));
                // print order id
                emotionLocal.setPrint_order_id(cursor.getString(19));
                localList.add(emotionLocal);
            } while (cursor.moveToNext());
        }
        // Closing here ties the cursor's lifetime to this call, so callers cannot read it again
        // afterwards.
        cursor.close();
        return localList;
    }

    /**
     * Remove last recently used emotions
     *
     * @param activity
     */
    public void deleteOldEmotion(Activity activity) {
        // The pattern matches the text that SQLite's CURRENT_TIMESTAMP default writes, so rows
        // that kept that default parse here.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ArrayList<EmotionLocal> emotions = getAllEmotions();
        EmotionLocal oldest = null;
        for (EmotionLocal emotionLocal : emotions) {
            // The first row becomes the candidate without being parsed. A row whose date does not
            // parse is skipped; a candidate whose date does not parse gives way to one that does.
            if (oldest == null) {
                oldest = emotionLocal;
            } else {
                String last_seen_date = emotionLocal.getLast_seen_at();
                try {
                    Date date_old = formatter.parse(last_seen_date);
                    Date date_oldest = null;
                    try {
                        date_oldest = formatter.parse(oldest.getLast_seen_at());
                    } catch (Exception e) {
                    }
                    // before is strict, so when two rows have equal times the one met first in
                    // table order stays the candidate.
                    if (date_oldest == null || date_old.before(date_oldest)) {
                        oldest = emotionLocal;
                    }
                } catch (Exception e) {
                    ELog.d(tag, "Exception parsing date");
                    continue;
                }

            }
        }
        // If the table has no rows, oldest is still null at this point. Files are removed before
        // the row is deleted.
        oldest.removeFiles(activity);
        deleteEmotionLocal(oldest);
    }


    /**
     * @return returns arraylist of Multicontents with a local image whose EmotionLocal exists and is not a multivideo
     */
    public ArrayList<Multicontent> getAllMulticontentsClean() {
        // Rows are checked in created_at order, and that order carries into the result.
        ArrayList<Multicontent> cleanMulticontents = new ArrayList<Multicontent>();
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        for (Multicontent multicontent : multicontents) {
            ELog.d(tag, multicontent.to_s());
            // Each multicontent triggers a full read of the emotions table through findEmotion.
            EmotionLocal emotionLocal = findEmotion(multicontent.getPermalink());
            // Keeps a multicontent only if its local image path is non-null and not empty, an
            // emotion with its permalink exists, and that emotion's multivideo flag is 0. Unlike
            // getCleanEmotions, the text "null" is not excluded here.
            if (multicontent.getImageLocalUrl() != null && !multicontent.getImageLocalUrl().equals("") && emotionLocal != null && emotionLocal.getIsMultivideo() == 0) {
                cleanMulticontents.add(multicontent);
            }
        }
        return cleanMulticontents;
    }

    /**
     * Returns multicontents created by the user
     * @param activity
     * @return
     */
    public ArrayList<Multicontent> getMyCreatedEmotions(Activity activity) {
        // getting shared preferences
        String user_emotions = UtilMethods.getSharedPreferences(activity).getString(UtilMethods.KEY_USER_EMOTIONS, "");
        // getting multicontents created
        ArrayList<Multicontent> createdMulticontents = new ArrayList<Multicontent>();
        // The stored preference is one string, and the checks below test it with contains, which
        // is a substring test.
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        for (Multicontent multicontent : multicontents) {
            ELog.d(tag, multicontent.to_s());
            EmotionLocal emotionLocal = findEmotion(multicontent.getPermalink());
            // For example, if the stored string contains "abc123", a multicontent with video
            // permalink "abc" also passes, because contains matches substrings, and an empty video
            // permalink always passes. The print order id must be exactly the empty string.
            if (user_emotions.contains(multicontent.getVidPermalink()) && emotionLocal != null && emotionLocal.getIsMultivideo() == 0 && multicontent.getPrint_order_id().equals("")) {
                String img_path_server = multicontent.getImage_server_url();
                // Of the rows that pass, only those with a non-empty server image URL and a
                // non-empty private code are returned.
                if (img_path_server != null && !img_path_server.equals("") && !multicontent.getCode().equals("")) {
                    createdMulticontents.add(multicontent);
                }
            } else {
                ELog.d("DbHandler","not ready");
            }
        }
        ELog.d(tag, "Num of emotions created: " + createdMulticontents.size());
        return createdMulticontents;
    }

    /**
     * Every multicontent read in this class goes through here, so all of them see the same
     * created_at ordering.
     */
    public ArrayList<Multicontent> getAllMulticontents() {
        ArrayList<Multicontent> multicontentsList = new ArrayList<Multicontent>();
        String selectQuery = "SELECT  * FROM " + TABLE_MULTICONTENTS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        multicontentsList = parseCursorMulti(cursor);
        // Sorts in place with the comparator from Multicontent. Rows the comparator treats as
        // equal keep their table order, because Collections.sort is stable.
        Collections.sort(multicontentsList, Multicontent.getByCreatedAt());
        return multicontentsList;
    }

    /**
     * Several multicontents may share one permalink, since addMulticontent deduplicates only by
     * video permalink, so a list is returned.
     */
    public ArrayList<Multicontent> getAllMulticontents(String permalink) {
        ArrayList<Multicontent> listAll = getAllMulticontents();
        ArrayList<Multicontent> listByPermalink = new ArrayList<Multicontent>();
        if (listAll.size() > 0) {
            for (Multicontent multicontent : listAll) {
                // The filter keeps the created_at order of getAllMulticontents.
                if (multicontent.getPermalink().equals(permalink)) {
                    listByPermalink.add(multicontent);
                }
            }
        }
        return listByPermalink;
    }

    //method to parse the cursor
    private ArrayList<Multicontent> parseCursorMulti(Cursor cursor) {
        // Column positions follow CREATE_MULTICONTENTS_TABLE: index 6 is the private code and 7
        // the configuration code.
        ArrayList<Multicontent> localList = new ArrayList<Multicontent>();
        if (cursor.moveToFirst()) {
            do {
                Multicontent multicontent = new Multicontent();
                // As in parseCursor, the permalink and local video path pass through
                // String.valueOf, so NULL becomes "null".
                multicontent.set_id(Integer.parseInt(cursor.getString(0)));
                multicontent.setPermalink(String.valueOf(cursor.getString(1)));
                multicontent.setVid_path_local(String.valueOf(cursor.getString(2)));
                multicontent.setVid_path_server(cursor.getString(3));
                multicontent.setCreated_at(cursor.getString(4));
                multicontent.setVideoDownloaded(cursor.getInt(5));
                multicontent.setCode(cursor.getString(6));
                multicontent.setConfigurationCode(cursor.getString(7));
                multicontent.setImageServerUrl(cursor.getString(8));
                multicontent.setImageLocalUrl(cursor.getString(9));
                multicontent.setVidPermalink(cursor.getString(10));
                multicontent.setTimeLeft(cursor.getInt(11));
                multicontent.setViewed(cursor.getInt(12));
                // last_seen is read as plain text, because it is a TEXT column here with no
                // default.
                multicontent.setLast_seen_at(cursor.getString(13));
                multicontent.setPrint_order_id(cursor.getString(14));
                localList.add(multicontent);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return localList;
    }

    /**
     * Each row is tested against three rules in turn, and the first row in sorted order that meets
     * any of them wins. The rules are permalink plus private code, then configuration code, then
     * video permalink equal to code. So an earlier row found by configuration code wins over a
     * later row that matches on permalink and code. An empty code matches no row by the last two.
     */
    public Multicontent findMulticontent(String code, String permalink) {
        // Rows are tested in created_at order, so for the same inputs the earliest qualifying row
        // is returned.
        ArrayList<Multicontent> list = getAllMulticontents();
        for (Multicontent multicontent : list) {
            // A null permalink skips this rule. equals(null) is false, so a null code cannot
            // satisfy any of the three rules.
            if (permalink != null && multicontent.getPermalink().equals(permalink) && multicontent.getCode().equals(code)) {
                return multicontent;
            } else if (!"".equals(code) && multicontent.getConfigurationCode() != null && multicontent.getConfigurationCode().equals(code)) {
                return multicontent;
            } else if (!"".equals(code) && multicontent.getVidPermalink().equals(code)) {
                return multicontent;
            }
        }
        return null;
    }

    // Finds a multicontent by perma_vid
    public Multicontent findMulticontentbyPermaVid(String permalink) {
        // The first row in created_at order whose video permalink equals the argument wins.
        // addMulticontent relies on this to reject duplicates.
        ArrayList<Multicontent> list = getAllMulticontents();
        for (Multicontent multicontent : list) {
            // A null argument returns null after the loop, without comparing any row.
            if (permalink != null && multicontent.getVidPermalink().equals(permalink)) {
                return multicontent;
            }
        }
        return null;
    }

    // Finds the multicontents with a specific print order id
    public ArrayList<Multicontent> findMulticontentsByPrinterID(String order_id) {
        // Unlike getEmotionsByPrintID, no % is added around the argument, so this matches the
        // whole value.
        ArrayList<Multicontent> multicontentsList = new ArrayList<Multicontent>();
        String selectQuery = "SELECT  * FROM " + TABLE_MULTICONTENTS + " WHERE " + MULTI_KEY_PRINT_ORDER_ID + " LIKE ?";
        // With no wildcards, LIKE compares the whole value, and SQLite's LIKE ignores ASCII letter
        // case, so "ab" matches "AB". A % or _ in order_id still acts as a wildcard, and a null
        // order_id becomes the text "null".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(order_id)});
        multicontentsList = parseCursorMulti(cursor);
        Collections.sort(multicontentsList, Multicontent.getByCreatedAt());
        return multicontentsList;
    }

    //Add new multicontent
    public void addMulticontent(Multicontent multicontentNew) {
        // Duplicates are detected by video permalink only. Two multicontents with the same
        // permalink and code but different video permalinks are both stored.
        if (findMulticontentbyPermaVid(multicontentNew.getVidPermalink()) != null) {
            ELog.d(tag, "Trying to add multicontent. It already exists.");
            return;
        }
        // _id and created_at are left out, so SQLite assigns the id and fills created_at with
        // CURRENT_TIMESTAMP. That timestamp is what the created_at sort uses.
        ContentValues values = new ContentValues();
        values.put(MULTI_KEY_PERMALINK, multicontentNew.getPermalink());
        values.put(MULTI_KEY_PRIVATE_CODE, multicontentNew.getCode());
        values.put(MULTI_KEY_LOCAL_VIDEO_PATH, multicontentNew.getVid_path_local());
        values.put(MULTI_KEY_SERVER_VIDEO_PATH, multicontentNew.getVid_path_server());
        values.put(MULTI_KEY_FINISHED_DOWNLOADING, multicontentNew.getVideoDownloaded());
        values.put(MULTI_KEY_CONFIGURATION_CODE, multicontentNew.getConfigurationCode());
        values.put(MULTI_KEY_IMAGE_SERVER_URL, multicontentNew.getImageServerUrl());
        values.put(MULTI_KEY_IMAGE_LOCAL_URL, multicontentNew.getImageLocalUrl());
        values.put(MULTI_KEY_VID_PERMALINK, multicontentNew.getVidPermalink());
        values.put(MULTI_KEY_TIME_LEFT, multicontentNew.getTimeLeft());
        values.put(MULTI_KEY_VIEWED, multicontentNew.getViewed());
        values.put(MULTI_KEY_LAST_SEEN, multicontentNew.getLast_seen_at());
        values.put(MULTI_KEY_PRINT_ORDER_ID, multicontentNew.getPrint_order_id());
        // Inserting Row
        db.insert(TABLE_MULTICONTENTS, null, values);
        ELog.d(tag, "Multicontent added succesfully to local DB");
    }

    //Update single multicontent
    public void updateMulticontent(Multicontent multicontent) {

        // created_at is not rewritten, so updating a multicontent never moves it in the sorted
        // order.
        ContentValues values = new ContentValues();
        values.put(MULTI_KEY_PERMALINK, multicontent.getPermalink());
        values.put(MULTI_KEY_LOCAL_VIDEO_PATH, multicontent.getVid_path_local());
        values.put(MULTI_KEY_SERVER_VIDEO_PATH, multicontent.getVid_path_server());
        values.put(MULTI_KEY_FINISHED_DOWNLOADING, multicontent.getVideoDownloaded());
        values.put(MULTI_KEY_PRIVATE_CODE, multicontent.getCode());
        values.put(MULTI_KEY_CONFIGURATION_CODE, multicontent.getConfigurationCode());
        values.put(MULTI_KEY_IMAGE_SERVER_URL, multicontent.getImageServerUrl());
        values.put(MULTI_KEY_IMAGE_LOCAL_URL, multicontent.getImageLocalUrl());
        values.put(MULTI_KEY_VID_PERMALINK, multicontent.getVidPermalink());
        values.put(MULTI_KEY_TIME_LEFT, multicontent.getTimeLeft());
        values.put(MULTI_KEY_VIEWED, multicontent.getViewed());
        values.put(MULTI_KEY_LAST_SEEN, multicontent.getLast_seen_at());
        values.put(MULTI_KEY_PRINT_ORDER_ID, multicontent.getPrint_order_id());
        // As in updateEmotion, the row is chosen by the concatenated _id, and a missing id updates
        // nothing.
        db.update(TABLE_MULTICONTENTS, values, MULTI_KEY_ID + "=" + multicontent.get_id(), null);
        ELog.d(tag, "Multicontent updated: " + multicontent.getPermalink());
    }

    /**
     * Methods for multicontent
     *
     * @param code: private code of the multicontent, or null to search by video permalink
     * @param permalink
     * @return
     */
    public Multicontent getMulticontent(String code, String permalink) {
        // Returns the first match in created_at order, or null when nothing matches.
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        for (Multicontent multi : multicontents) {
            // Without code: match by video permalink
            if (code == null) {
                // When code is null, the permalink argument is compared with the video permalink,
                // not with the permalink column.
                if (multi.getVidPermalink().equals(permalink)) {
                    return multi;
                }
            }
            // With code: match by code and permalink
            else if (multi.getCode().equals(code) && multi.getPermalink().equals(permalink)) {
                return multi;
            }
        }
        return null;
    }

    /**
     * Method to return viewed multicontent (with code) and simple emotions previously viewed
     *
     * @return
     */
    public ArrayList<ImageEmotion> getAllViewed(Activity activity) {
        // Both Multicontent and EmotionLocal objects go into this list of ImageEmotion.
        // Multicontents come first in created_at order, then emotions in table order.
        ArrayList<ImageEmotion> listAll = new ArrayList<ImageEmotion>();
        ArrayList<Multicontent> multicontents = getAllMulticontents();
        for (Multicontent content : multicontents) {
            ELog.d("DbHandler","Multicontent: "+content.getPermalink()+"(viewed: "+
                    content.getViewed()+") : lastseen: "+content.getLast_seen_at());
            // Viewed multicontents
            if(content.getViewed()==1){
                // A viewed multicontent is included only with a non-empty private code and a
                // non-empty server image URL.
                if( content.getCode().length() > 0 && content.getImageServerUrl() != null && !content.getImageServerUrl().equals("")){
                    listAll.add(content);
                }
            }
        }
        // Emotions previously viewed
        ArrayList<EmotionLocal> emotions = getAllEmotions();
        // A second full read of the emotions table, independent of the multicontent pass above.
        for (EmotionLocal emotionLocal : emotions) {
            // Emotions flagged as multicontent are left out here, and only plain emotions marked
            // viewed are added.
            if (emotionLocal.getViewed() == 1 && emotionLocal.getIsMulticontent() == 0) {
                if (emotionLocal.getImg_path_server() != null && !emotionLocal.getImg_path_server().equals("")
                        && emotionLocal.getPermalink() != null && !emotionLocal.getPermalink().equals("") ) {
                    listAll.add(emotionLocal);
                }
            }
        }
        return listAll;
    }



    /**
     * Used to monitor connetion status
     * @param activity
     * @return
     */
    public static boolean isThereConnection(Activity activity) {
        // Returns exactly what UtilMethods.checkInternetConnection reports for this activity.
        if (UtilMethods.checkInternetConnection(activity)) {
            return true;
        } else {
            return false;
        }
    }

}
