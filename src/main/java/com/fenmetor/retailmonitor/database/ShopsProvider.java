/*
 * Exposes a single SQLite table of shop rows through a ContentProvider, so other components read
 * and write it via ContentResolver and ShopModel.CONTENT_URI. Every operation first matches the
 * URI. Only the shops path reaches the database, and any other URI falls through to the root code
 * and yields null or 0. Inserts, updates and deletes on the shops path each post a change
 * notification on CONTENT_URI, which query registers on its cursors so observers reload. The inner
 * helper creates the table from ShopModel column names and recreates it on upgrade.
 */
package com.fenmetor.retailmonitor.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.fenmetor.retailmonitor.BuildConfig;
import com.fenmetor.retailmonitor.database.model.ShopModel;

public class ShopsProvider extends ContentProvider {

    /**
     * Taken from the build configuration; when it is higher than the version stored in the
     * database file, the helper's onUpgrade runs and drops all stored rows.
     */
    private static final int DB_VERSION = BuildConfig.DB_VERSION;
    private static final String DB_NAME = "rmshops.db";
    private DatabaseHelper mDatabaseHelper;

    private static final int PATH_ROOT = 0;
    private static final int PATH_SHOPS = 1;

    private static final UriMatcher sUriMatcher = new UriMatcher(PATH_ROOT);

    static {
        // Registers only the exact collection path with no id pattern, so single-row URIs are
        // never routed to the table.
        sUriMatcher.addURI(ShopModel.AUTHORITY, ShopModel.CONTENT_PATH, PATH_SHOPS);
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext(), DB_NAME, null, DB_VERSION);
        // Opens the database once so that it is created or upgraded up front
        Thread openThread = new Thread(new Runnable() {
            public void run() {
                mDatabaseHelper.getReadableDatabase().close();
            }
        });
        openThread.setPriority(Thread.MIN_PRIORITY);
        openThread.run();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case PATH_ROOT:
                break;
            case PATH_SHOPS:
                // A null projection returns every column, which ShopModel.fromCursor needs because
                // it reads each column with getColumnIndexOrThrow.
                cursor = mDatabaseHelper.getReadableDatabase().query(ShopModel.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
                // Ties the cursor to CONTENT_URI so that the notifyChange calls in insert, update
                // and delete make observers reload.
                cursor.setNotificationUri(getContext().getContentResolver(), ShopModel.CONTENT_URI);
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case PATH_ROOT:
                break;
            case PATH_SHOPS:
                // Resolves to
                // vnd.android.cursor.dir/vnd.com.fenmetor.retailmonitor.content.lessons, a
                // directory type, since only the collection URI is matched.
                type = ShopModel.CONTENT_TYPE;
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri uri_rvalue = null;
        long id;
        switch (sUriMatcher.match(uri)) {
            case PATH_ROOT:
                break;
            case PATH_SHOPS:
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted, in which case
                // the returned URI ends in /-1 rather than being null.
                id = mDatabaseHelper.getWritableDatabase()
                                    .insert(ShopModel.TABLE_NAME, null, contentValues);
                // Posted whatever the insert returned, so observers reload even when no row was
                // added.
                getContext().getContentResolver().notifyChange(ShopModel.CONTENT_URI, null);
                uri_rvalue = ContentUris.withAppendedId(uri, id);
                break;
        }
        return uri_rvalue;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case PATH_ROOT:
                break;
            case PATH_SHOPS:
                // A null selection deletes every row, which is how ShopsProviderHelper.clear
                // empties the table.
                count = mDatabaseHelper.getWritableDatabase()
                                       .delete(ShopModel.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ShopModel.CONTENT_URI, null);
                break;
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case PATH_ROOT:
                break;
            case PATH_SHOPS:
                // Which rows change depends only on the caller's selection; the notification below
                // fires even when count is 0.
                count = mDatabaseHelper.getWritableDatabase()
                        .update(ShopModel.TABLE_NAME, contentValues,
                                selection, selectionArgs);
                getContext().getContentResolver().notifyChange(ShopModel.CONTENT_URI, null);
                break;
        }
        return count;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String database_name,
                SQLiteDatabase.CursorFactory factory, int version_number) {

            super(context, database_name, factory, version_number);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Column types here must agree with the puts in ShopModel.contentValues and the reads
            // in fromCursor; _ID is autoincrement, so rows inserted without an id get a fresh one.
            StringBuilder sb_sql =  new StringBuilder();
            sb_sql.append( "create table ").append(ShopModel.TABLE_NAME).append(" (")
                  .append(ShopModel._ID)              .append(" integer primary key autoincrement, ")
                  .append(ShopModel.POINT_ID)         .append(" integer, ")
                  .append(ShopModel.ADDRESS)          .append(" text, ")
                  .append(ShopModel.LATITUDE)         .append(" real, ")
                  .append(ShopModel.LONGITUDE)        .append(" real, ")
                  .append(ShopModel.INROUTE_NUM)      .append(" integer, ")
                  .append(ShopModel.VENDOR)           .append(" text, ")
                  .append(ShopModel.DROPOFF_DATE)     .append(" text, ")
                  .append(ShopModel.STATUS)           .append(" integer, ")
                  .append(ShopModel.SPEND_TIME)       .append(" integer, ")
                  .append(ShopModel.DRIVER)           .append(" text, ")
                  .append(ShopModel.VEHICLE_NUMBER)   .append(" text, ")
                  .append(ShopModel.DRIVER_PHONE)     .append(" text, ")
                  .append(ShopModel.REVIEWED)         .append(" integer, ")
                  .append(ShopModel.ACTUAL_TIME)      .append(" text, ")
                  .append(ShopModel.IS_READY_TO_ESTIMATE). append(" integer, ")
                  .append(ShopModel.ACTUAL_TIME_DEPARTURE).append(" text").append(" )");
            sqLiteDatabase.execSQL(sb_sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Upgrading drops the table with all its rows and rebuilds it from the current schema
            // rather than migrating data.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ShopModel.TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
    }
}
