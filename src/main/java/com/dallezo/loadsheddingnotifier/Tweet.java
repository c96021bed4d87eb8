package com.dallezo.loadsheddingnotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One tweet as stored in the Tweets table. timestamp is createdAt in epoch milliseconds.
 */
public class Tweet {
    public long tweetId;
    public Date createdAt;
    public String author;
    public String text;
    public long timestamp;

    public Tweet(long tweetId, Date createdAt, String author, String text) {
        this.tweetId = tweetId;
        this.createdAt = createdAt;
        this.author = author;
        this.text = text;
        this.timestamp = createdAt.getTime();
    }

    /**
     * Reads the relay's reply, a JSON array of {"tweetid", "createdat" ("yyyy-MM-dd HH:mm:ss"),
     * "tweettext"}, the same fields TweetsJob reads. Every tweet is by "Eskom_SA".
     */
    public static List<Tweet> parse(String json) throws JSONException, ParseException {
        List<Tweet> tweets = new ArrayList<Tweet>();
        JSONArray entries = new JSONArray(json);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Date created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(entry.getString("createdat"));
            tweets.add(new Tweet(entry.getLong("tweetid"), created, "Eskom_SA", entry.getString("tweettext")));
        }
        return tweets;
    }
}
