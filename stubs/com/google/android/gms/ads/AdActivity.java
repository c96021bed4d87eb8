// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, pre-v20 API),
// which is not available to this build. The real SDK shows interstitials in an activity of this
// name, declared in the app manifest.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/** Shows an interstitial placeholder: a grey screen with "Ad". A tap or Back closes it. */
public class AdActivity extends Activity {

    /** Set by InterstitialAd.show(); hears onAdClosed when this screen is closed. */
    static AdListener closeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView textView = new TextView(this);
        textView.setText("Ad");
        textView.setTextSize(32);
        textView.setTextColor(Color.DKGRAY);
        textView.setBackgroundColor(Color.LTGRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setContentView(textView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && closeListener != null) {
            AdListener listener = closeListener;
            closeListener = null;
            listener.onAdClosed();
        }
    }
}
