/*
 * Fetches the municipality list for one region id over HTTP on a background thread and loads it
 * into a Spinner. onPreExecute shows a progress dialog, doInBackground passes the first Integer to
 * getMunicipalities, and onPostExecute hands the raw reply (or null) to populateSpinner.
 * populateSpinner closes the dialog and parses the reply as a JSON array into LabeledId items. The
 * Context and Spinner given to the constructor are used on the UI thread after the fetch, and the
 * task must be started with at least one Integer argument.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MunicipalityTask extends AsyncTask<Integer, Void, String> {
    /**
     * The region id is appended unencoded to this query string; the field is static and not final,
     * so every instance shares any change to it.
     */
    static String MUNICIPALITIES_URL = "http://loadshedding.eskom.co.za/LoadShedding/GetMunicipalities/?Id=";
    private ProgressDialog progressDialog = null;
    private Spinner spinner;
    private Context context;

    public MunicipalityTask(Context context, Spinner spinner) {
        this.context = context;
        this.spinner = spinner;

        // Built here so that onPreExecute can show it and populateSpinner can dismiss the same
        // dialog.
        progressDialog = new ProgressDialog(context);
    }

    /**
     * Makes at most three attempts with no pause between them; a non-200 status or an IOException
     * moves on to the next attempt. Returns the whole body as text, or null after three failed
     * attempts.
     */
    public String getMunicipalities(int regionId) {
        Log.d("debug", "getMunicipalities()");
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        for (int i = 0; i < 3; i++) {
            try {
                URL url = new URL(MUNICIPALITIES_URL + regionId);
                urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();
                Log.d("findSuburbs", "Got response: " + responseCode + ", Length: " + urlConnection.getHeaderField("content-length"));

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    // The header only sizes the StringBuilder's starting capacity, clamped to
                    // 0..10000: "250" gives 250, "50000" gives 10000. A missing or unparsable
                    // header also gives 10000, and the body is read to the end whatever this value
                    // is.
                    int length = NumberParser.parseInt(urlConnection.getHeaderField("content-length"), 10000);
                    if (length < 0 || length > 10000) length = 10000;

                    // Read from the connection in chunks:
                    char[] charArray = new char[4096];
                    int len;
                    StringBuilder sb = new StringBuilder(length);

                    while ((len = reader.read(charArray, 0, charArray.length)) != -1) {
                        sb.append(charArray, 0, len);
                    }

                    // The reader wrapping this stream is closed again by the finally block, so
                    // both are released before returning.
                    inputStream.close();
                    Log.d("debug", "~getMunicipalities()");
                    return sb.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Log.d("debug", "~getMunicipalities()");
        return null;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if the task was executed with no arguments.
     */
    protected String fetchMunicipalities(Integer... params) {
        return getMunicipalities(params[0]);
    }

    /**
     * A null reply shows an error alert and leaves the spinner with an empty list. A good reply
     * gets a blank ("", -1) first entry, so no real municipality is preselected. If parsing fails
     * partway, the items read so far are still shown.
     */
    protected void populateSpinner(String async_result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        ArrayList<LabeledId> items = new ArrayList<>();

        if (async_result != null) {
            items.add(new LabeledId("", -1));
            try {
                JSONArray jArray = new JSONArray(async_result);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String text = jObject.getString("Text");
                    // A non-numeric "Value" becomes id -1, the same id as the blank first entry.
                    int id = NumberParser.parseInt(jObject.getString("Value"), -1);
                    items.add(new LabeledId(text, id));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            new AlertDialog.Builder(context)
                    .setMessage("Error getting municipalities from Eskom.  Please check your Internet connection.")
                    .create().show();
        }

        ArrayAdapter adapter = new ArrayAdapter<LabeledId>(context,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    @Override
    protected String doInBackground(Integer... params) {
        return fetchMunicipalities(params);
    }

    @Override
    protected void onPostExecute(String o) {
        populateSpinner(o);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage("Getting municipalities from Eskom");
        progressDialog.show();
        super.onPreExecute();
    }
}
