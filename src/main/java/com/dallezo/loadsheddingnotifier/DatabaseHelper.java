/*
 * Stores active alerts and recent tweets in a local SQLite database and converts rows to and from
 * Timeslot and Tweet objects. Each load method clears the collection it is given and then adds one
 * object per row. Alerts are written and deleted by their exact column values. Inserting a tweet
 * first prunes tweets older than seven days. Schema version 2 holds both tables, and onUpgrade
 * adds the Tweets table to a version 1 database.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import androidx.core.util.Pair;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    Context context;
    public DatabaseHelper(Context ctx) {
        // Version 2 must stay in step with onUpgrade, which only knows how to move a version 1
        // database forward.
        super(ctx, "loadsheddingdb.s3db", null, 2);
        context = ctx;
    }

    /**
     * Fills the given set with zone/alert pairs of one alert type and returns the query's row
     * count, which can exceed the set's size if two rows produce equal pairs.
     */
    public int loadActiveAlerts(int alertType, HashSet<Pair<Integer, Timeslot>> alerts)
    {
        alerts.clear();

        String query = "SELECT ZoneID, StageID, StartTime, EndTime, Details FROM ActiveAlerts WHERE AlertType=" + alertType;
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();

        while (!c.isAfterLast())
        {
            int zoneId = c.getInt(0);
            int stageId = c.getInt(1);
            long startTime = c.getLong(2);
            long endTime = c.getLong(3);
            String details = c.getString(4);

            // Rows are rebuilt as a Timeslot subclass whose compute() only returns false; the
            // stored start and end times are set directly below instead.
            Timeslot alert = new Timeslot() {
                @Override
                public boolean compute() {
                    return false;
                }
            };

            alert.type = stageId;

            alert.start = Calendar.getInstance();
            alert.start.setTimeInMillis(startTime);

            alert.end = Calendar.getInstance();
            alert.end.setTimeInMillis(endTime);

            // Details holds the text that insertAlert wrote from getKey(), so setKey must accept
            // that same format.
            alert.setKey(details);

            Log.d("db", "Loaded alert: " + zoneId + ", " + alertType + ", " + alert.type + ", " + alert.start.getTimeInMillis() + ", " + alert.end.getTimeInMillis());
            alerts.add(new Pair<>(zoneId, alert));
            c.moveToNext();
        }

        int count = c.getCount();
        c.close();
        return count;
    }

    final String TWEETS_TABLE = "Tweets";
    final String COL_TWEETID = "TweetID";
    final String COL_TWEETTIME = "TweetTime";
    final String COL_TWEETAUTHOR = "TweetAuthor";
    final String COL_TWEETTEXT = "TweetText";

    /**
     * Returns the highest stored TweetID for the author, or 1 when there are none or the query
     * fails, so callers never receive 0.
     */
    public long getLastTweetId(String screenName)
    {
        long tweetStartingId = 1;
        long tweetId = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT MAX(" + COL_TWEETID + ") FROM " + TWEETS_TABLE + " WHERE " + COL_TWEETAUTHOR + " = ?";
            Cursor c = db.rawQuery(query, new String[]{screenName});

            // MAX over no rows gives one row holding NULL, which getLong reads as 0; the check
            // below then turns it into 1.
            if (c.moveToFirst())
               tweetId = c.getLong(0);
            c.close();
        } catch (Exception ex){
            Log.e("loadsheddingdb", ex.getMessage());
            tweetId = tweetStartingId;
        }

        if (tweetId == 0)
            tweetId = tweetStartingId;

        return tweetId;
    }

    public long loadTweets(List<Tweet> tweetList)
    {
        return loadTweets(tweetList, "");
    }

    /**
     * An empty screenName loads tweets from every author; otherwise only that author's rows are
     * read, with the name bound as a parameter.
     */
    public long loadTweets(List<Tweet> tweetList, String screenName)
    {
        tweetList.clear();

        String query;
        String[] args = null;

        if (screenName.length() > 0) {
            query = "SELECT " + COL_TWEETID + ", " + COL_TWEETTIME + ", " + COL_TWEETAUTHOR + ", " + COL_TWEETTEXT + " FROM " + TWEETS_TABLE + " WHERE " + COL_TWEETAUTHOR + " = ?";
            args = new String[]{screenName};
        }
        else
            query = "SELECT " + COL_TWEETID + ", " + COL_TWEETTIME + ", " + COL_TWEETAUTHOR + ", " + COL_TWEETTEXT + " FROM " + TWEETS_TABLE;

        query += " ORDER BY " + COL_TWEETID + " DESC";

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(query, args);
        c.moveToFirst();

        // Rows arrive in descending TweetID order, so the value returned is the id of the last row
        // read, the smallest one, or 1 when nothing matched.
        long lastTweetId = 1;

        while (!c.isAfterLast())
        {
            lastTweetId = c.getLong(0);
            Date time = new Date(c.getLong(1));
            String author = c.getString(2);
            String text = c.getString(3);
                
            Tweet tweet = new Tweet(lastTweetId, time, author, text);
            tweetList.add(tweet);
            c.moveToNext();
        }
        c.close();

        Log.d("db", "Loaded tweets: " + lastTweetId + ", " + tweetList.size());
        return lastTweetId;
    }

    public void clearAlerts()
    {
        getWritableDatabase().execSQL("DELETE FROM ActiveAlerts");
        Log.d("db", "Cleared all alerts from database");
    }

    /**
     * The row stores the alert's key text in Details, so deleteAlert can later match it by the
     * same values.
     */
    public void insertAlert(int alertType, int zoneId, Timeslot alert)
    {
        String query = "INSERT INTO ActiveAlerts (ZoneID, AlertType, StageID, StartTime, EndTime, Details) VALUES (" + zoneId + "," + alertType + "," + alert.type + "," + alert.start.getTimeInMillis() + "," + alert.end.getTimeInMillis() + ",'" + alert.getKey() + "')";
        getWritableDatabase().execSQL(query);

        Log.d("db", "Added alert: " + zoneId + ", " + alertType + ", " + alert.type + ", " + alert.start.getTimeInMillis() + ", " + alert.end.getTimeInMillis());
    }

    public void insertTweet(Tweet tweet)
    {
        try {
            SQLiteDatabase db = getWritableDatabase();

            // The cutoff is seven days before now; for example, inserting on the 10th deletes
            // every tweet timestamped before the same time on the 3rd.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);

            String delQuery = "DELETE FROM " + TWEETS_TABLE + " WHERE " + COL_TWEETTIME + " < " + cal.getTimeInMillis();
            db.execSQL(delQuery);

            String insQuery = "INSERT INTO " + TWEETS_TABLE + " (" + COL_TWEETID + ", " + COL_TWEETTIME + ", " + COL_TWEETAUTHOR + ", " + COL_TWEETTEXT + ") VALUES (?, ?, ?, ?);";
            // TweetID is the primary key, so inserting an id already stored makes execSQL throw;
            // the catch below logs it and the tweet is skipped.
            db.execSQL(insQuery, new Object[]{tweet.tweetId, tweet.createdAt.getTime(), tweet.author, tweet.text});

            Log.d("db", "Added tweet: " + tweet.tweetId);

        } catch (Exception ex){
            Log.e("loadsheddingdb", ex.getMessage());
        }
    }

    /**
     * Deletes only rows whose zone, type, stage, start, end and key all match, so a Timeslot whose
     * times or key changed after insertion matches nothing.
     */
    public void deleteAlert(int alertType, int zoneId, Timeslot alert)
    {
        String query = "DELETE FROM ActiveAlerts WHERE ZoneID = " + zoneId + " AND AlertType = " + alertType + " AND StageID = " + alert.type + " AND StartTime = " + alert.start.getTimeInMillis() + " AND EndTime = " + alert.end.getTimeInMillis() + " AND Details = '" + alert.getKey() + "'";
        getWritableDatabase().execSQL(query);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE ActiveAlerts (ID INTEGER PRIMARY KEY AUTOINCREMENT, ZoneID INTEGER NOT NULL, AlertType INTEGER NOT NULL, StageID INTEGER NOT NULL, StartTime INTEGER NOT NULL, EndTime INTEGER NOT NULL, Details TEXT)";
        db.execSQL(query);

        query = "CREATE TABLE " + TWEETS_TABLE + " (" + COL_TWEETID + " INTEGER PRIMARY KEY, " + COL_TWEETTIME + " INTEGER, " + COL_TWEETAUTHOR + " TEXT, " + COL_TWEETTEXT + " TEXT);";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        // Only a version 1 database is upgraded; a database already at version 2 received both
        // tables from onCreate.
        if (newVer > oldVer)
        {
            if (oldVer == 1)
            {
                String query = "CREATE TABLE " + TWEETS_TABLE + " (" + COL_TWEETID + " INTEGER PRIMARY KEY, " + COL_TWEETTIME + " INTEGER," + COL_TWEETAUTHOR + " TEXT, " + COL_TWEETTEXT + " TEXT);";
                db.execSQL(query);
            }
        }
    }
}
