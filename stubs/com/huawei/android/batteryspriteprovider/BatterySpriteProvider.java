// Stand-in for the battery sprite app's content provider (authority
// com.huawei.android.batteryspriteprovider) that holds protected, rogue and forbidden apps.
package com.huawei.android.batteryspriteprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class BatterySpriteProvider extends ContentProvider {
    public static final String AUTHORITY = "com.huawei.android.batteryspriteprovider";

    // Index in this array is the UriMatcher code; "seq" reads SQLite's own sequence table.
    private static final String[] PATHS = {"protectedapps", "rogueapps", "forbiddenapps", "seq"};
    private static final int SEQ = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(AUTHORITY, PATHS[i], i);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DbHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return code;
    }

    // Tables that may be written; seq is read-only.
    private static String writableTable(Uri uri) {
        int code = match(uri);
        if (code == SEQ) {
            throw new IllegalArgumentException("Read-only uri " + uri);
        }
        return PATHS[code];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        String table = code == SEQ ? "sqlite_sequence" : PATHS[code];
        // The projection goes to SQLite as written, so "distinct package_name" works.
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(writableTable(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(writableTable(uri), values, selection,
                selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(writableTable(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "batterysprite.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only forbiddenapps is AUTOINCREMENT, so sqlite_sequence has a row exactly
            // when forbiddenapps was ever written.
            db.execSQL("CREATE TABLE protectedapps (_id INTEGER PRIMARY KEY,"
                    + " package_name TEXT, list_type INTEGER)");
            db.execSQL("CREATE TABLE rogueapps (_id INTEGER PRIMARY KEY, pkgname TEXT,"
                    + " isrogue INTEGER DEFAULT 0, ignore INTEGER DEFAULT 0,"
                    + " clear INTEGER DEFAULT 0, presetblackapp INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE forbiddenapps (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " package_name TEXT, app_type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
