package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

/**
 * Shows tweets as list rows with relative time, text and author. Rows reuse a ViewHolder stored in
 * the view's tag. Counts and rows come from the tweets field, not from the ArrayAdapter's own
 * list.
 */
public class TweetAdapter extends ArrayAdapter<Tweet> {
    Context context;
    int layoutResId;

    /**
     * getCount and getView read this list, so setTweets changes what the list shows.
     */
    List<Tweet> tweets = null;

    public TweetAdapter(Context context, List<Tweet> objects) {
        super(context, R.layout.tweet_item, objects);
        this.context = context;
        this.layoutResId = R.layout.tweet_item;
        tweets = objects;
    }

    public void setTweets(List<Tweet> newTweets) {
        // Only swaps the reference; the caller must call notifyDataSetChanged for the list to
        // redraw.
        tweets = newTweets;
    }

    @Override public int getCount() {
        return tweets.size();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        // Get a new or recycled view of the right type
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            // context must be an Activity, because it is cast to one to get the inflater.
            convertView = ((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);
            holder.timeView = (TextView)convertView.findViewById(R.id.textTweetTime);
            holder.textView = (TextView)convertView.findViewById(R.id.textTweetText);
            holder.authorView = (TextView) convertView.findViewById(R.id.textTweetAuthor);
            // The holder keeps the found views, so recycled rows skip findViewById.
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Display the tweet info based on the data object
        Tweet tweet = tweets.get(position);

        // Adds 2 hours (7,200,000 ms) to the creation time before formatting. Example: a tweet
        // created at 10:00, shown at 12:30, is formatted from 12:00, giving about 30 minutes ago.
        long createdMillis = tweet.createdAt.getTime() + 2 * 3600 * 1000;
        long currentTime = new Date().getTime();
        // Uses minute resolution, so spans shorter than that are not shown in seconds.
        holder.timeView.setText(DateUtils.getRelativeTimeSpanString(createdMillis, currentTime, DateUtils.MINUTE_IN_MILLIS));
        holder.textView.setText(tweet.text);
        holder.authorView.setText(tweet.author);

        return convertView;
    }

    private class ViewHolder {
        TextView timeView;
        TextView textView;
        TextView authorView;
    }

}
