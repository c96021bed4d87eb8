/*
 * Downloads the suburb list for one zone on a background thread and fills a Spinner with it,
 * showing a progress dialog meanwhile. The constructor stores the context and spinner and creates
 * the dialog. onPreExecute shows the dialog, doInBackground fetches the raw JSON text, and
 * onPostExecute hands it to populateSpinner, which dismisses the dialog and sets the adapter. A
 * null download result shows an error dialog and leaves the spinner with an empty list.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuburbFetcher extends AsyncTask<Integer, Void, String> {

    /**
     * The zone id is appended directly after "id=" to form each request URL.
     */
    static String suburbsUrl = "http://loadshedding.eskom.co.za/LoadShedding/GetSurburbData/?pageSize=10000&pageNum=1&searchTerm=&id=";

    private Spinner spinner;
    private Context context;

    public SuburbFetcher(Context ctx, Spinner s)
    {
        super();
        context = ctx;
        spinner = s;

        // This assignment survives because the field's "= null" initializer runs before the
        // constructor body.
        progressDialog = new ProgressDialog(ctx);
    }

    /**
     * Returns the whole response body as text, or null after three non-OK responses or after the
     * first IOException.
     */
    private String downloadSuburbs(int zoneId) {

        Log.d("debug", "getSuburbs()");

        // only a non-OK response code is retried; an exception ends the attempts
        int i = 0;
        while (i < 3) {
            i++;

            InputStream inputStream = null;
            HttpURLConnection connection = null;

            BufferedReader reader = null;
            BufferedInputStream bufferedInputStream = null;

            try {
                URL url = new URL(suburbsUrl + zoneId);
                connection = (HttpURLConnection) url.openConnection();

                int responseCode;
                responseCode = connection.getResponseCode();
                Log.d("findSuburbs", "Got response: " + responseCode + ", Length: " + connection.getHeaderField("content-length"));

                // The continue still runs the finally block, then tries again until three attempts
                // are used.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    continue;

                inputStream = connection.getInputStream();
                bufferedInputStream = new BufferedInputStream(inputStream);
                reader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                int len;
                // The Content-Length header only sizes the builder's initial capacity, defaulting
                // to 10000 when absent; the loop below reads until end of stream whatever the
                // header says.
                len = NumberParser.parse(connection.getHeaderField("content-length"), 10000);
                char[] buf = new char[4096];
                StringBuilder stringBuilder = new StringBuilder(len);
                while ((len = reader.read(buf, 0, buf.length)) != -1) {
                    stringBuilder.append(buf, 0, len);
                }

                String outstr = stringBuilder.toString();
                Log.d("debug", "~getSuburbs()");
                return outstr;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                break;

            } catch (IOException e) {
                e.printStackTrace();
                break;

            } catch (RuntimeException | Error e) {
                Log.d("debug", "~getSuburbs()");
                throw e;

            } finally {
                // Closes the reader and then the streams it wraps, each in its own try so one
                // failed close does not stop the others.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Log.d("debug", "~getSuburbs()");
        return null;
    }

    private ProgressDialog progressDialog = null;

    /**
     * Runs on the UI thread; it always sets a new adapter, even when the download failed or the
     * JSON did not parse.
     */
    protected void populateSpinner(String jsonResults)
    {
        if (progressDialog != null)
            progressDialog.dismiss();

        List<Zone2> zones = new ArrayList<>();

        if (jsonResults != null)
        {
            // put an empty entry before the list of suburbs
            zones.add(new Zone2("", "", "", 0, 0));

            try {

                JSONObject base = new JSONObject(jsonResults);
                JSONArray jsonArray = base.getJSONArray("Results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonZone = jsonArray.getJSONObject(i);

                    int id = jsonZone.getInt("id");
                    int tot = jsonZone.getInt("Tot");
                    String text = jsonZone.getString("text");

                    // Entries whose Tot is 0 are skipped, so only suburbs with a non-zero total
                    // reach the list.
                    Zone2 zone = new Zone2(text, "", "", id, tot);

                    if (tot == 0)
                        continue;

                    zones.add(zone);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // The spinner still receives the list, which is empty here because the blank entry is
            // only added on success.
            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setMessage("Error getting suburbs from Eskom.  Please check your Internet connection.")
                    .create();

            dlg.show();
        }

        ArrayAdapter<Zone2> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, zones);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage("Getting suburbs from Eskom");
        progressDialog.show();

        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... res) {

        return downloadSuburbs(res[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        populateSpinner(result);
    }
}
