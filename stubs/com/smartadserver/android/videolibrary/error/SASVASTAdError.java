// Stand-in for the video ad library's SASVASTAdError: one ad of a break failed with a VAST error code.
package com.smartadserver.android.videolibrary.error;

public class SASVASTAdError extends SASAdBreakError {

    public final String insertionId;
    public final int errorCode;

    public SASVASTAdError(String breakType, String insertionId, int errorCode, String message) {
        super(breakType, message);
        this.insertionId = insertionId;
        this.errorCode = errorCode;
    }
}
