// Stand-in for the video ad library's SASAdError: an error met while playing ads.
package com.smartadserver.android.videolibrary.error;

public class SASAdError extends Exception {

    public SASAdError(String message) {
        super(message);
    }
}
