// Stand-in for Google Mobile Ads' AdView (not on Maven Central): a plain view that serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads nothing: the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
