// Stand-in for the Ligatus LigAdView: ads are not rebuilt, so the view stays empty.
package com.ligatus.android.adframework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LigAdView extends View {

    public LigAdView(Context context) {
        super(context);
    }

    public LigAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fillLigAdView(Context context, int adId) {
    }
}
