// Stand-in for the video ad library's SASAdPlayerError: the HTML ad player could not load or start.
package com.smartadserver.android.videolibrary.error;

public class SASAdPlayerError extends SASAdError {

    public SASAdPlayerError(String message) {
        super(message);
    }
}
