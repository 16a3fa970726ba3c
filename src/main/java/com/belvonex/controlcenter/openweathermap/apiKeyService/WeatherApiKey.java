/*
 * Holds one weather API key string and keeps the current set of keys in a small local SQLite
 * table. storeWeatherApiKeys replaces the whole stored list in one transaction. getWeatherApiKeys
 * reads the list back and adds a built-in placeholder when the table is empty, so callers always
 * get at least one key. Each method opens and closes its own database through the private helper.
 */
package com.belvonex.controlcenter.openweathermap.apiKeyService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WeatherApiKey {

    private String key;

    public WeatherApiKey() {
    }

    public WeatherApiKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public WeatherApiKey setKey(String key) {
        this.key = key;
        return this;
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * @return false, if the keys list is null or empty.
     */
    public static boolean storeWeatherApiKeys(Context context, List<WeatherApiKey> keys) {
        // An empty or null list is rejected before the database is opened, so a bad download
        // leaves the stored keys as they were.
        if (keys == null || keys.size() < 1) {
            Log.e("WApiKey", "storeWeatherApiKeys: keys null or empty, discarding update.");
            return false;
        }
        SQLiteDatabase writableDatabase = new ApiKeysSqlDb(context).getWritableDatabase();
        try {
            writableDatabase.beginTransaction();
            // The delete and the inserts share one transaction. If any step throws, endTransaction
            // runs without setTransactionSuccessful and rolls everything back, which keeps the old
            // keys.
            writableDatabase.delete(ApiKeysSqlDb.TABLE_NAME, null, null);
            for (WeatherApiKey key : keys) {
                ContentValues values = new ContentValues(1);
                values.put(ApiKeysSqlDb.COLUMN_NAME, key.key);
                writableDatabase.insert(ApiKeysSqlDb.TABLE_NAME, null, values);
            }
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
        }
        return true;
    }

    public static List<WeatherApiKey> getWeatherApiKeys(Context context) {
        SQLiteDatabase readableDatabase = new ApiKeysSqlDb(context).getReadableDatabase();
        List<WeatherApiKey> returnedKeys = new ArrayList<>();
        try {
            Cursor query = readableDatabase.query(ApiKeysSqlDb.TABLE_NAME, null, null, null, null, null, null);
            while (query.moveToNext()) {
                // Index 0 is KEY_VAL, because the query asks for all columns and the table has
                // only that one.
                returnedKeys.add(new WeatherApiKey(query.getString(0)));
            }
            query.close();
        } finally {
            readableDatabase.close();
        }
        // fall back to a built-in key when none are stored
        if (returnedKeys.size() < 1) {
            returnedKeys.add(new WeatherApiKey("YOUR_OPENWEATHERMAP_API_KEY"));
        }
        return returnedKeys;
    }


    private static class ApiKeysSqlDb extends SQLiteOpenHelper {

        private static final String NAME = "w_a";
        /**
         * Raising this number makes onUpgrade drop the table, so the stored keys are lost and the
         * placeholder is returned until the next successful store.
         */
        private static final int VERSION = 2;

        private static final String COLUMN_NAME = "KEY_VAL";
        private static final String TABLE_NAME = "API_KEYS";
        private static final String CREATE_COMM = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_NAME + " TEXT);";


        public ApiKeysSqlDb(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_COMM);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing is migrated on upgrade: the table is recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }


}
