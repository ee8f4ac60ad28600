// Stand-in for the video ad library's SASAdBreakError: an ad break (preroll, midroll, postroll) failed.
package com.smartadserver.android.videolibrary.error;

public class SASAdBreakError extends SASAdError {

    public final String breakType;

    public SASAdBreakError(String breakType, String message) {
        super(message);
        this.breakType = breakType;
    }
}
