/*
 * Holds the URL, numeric code and description of an error, each readable and replaceable through
 * its own getter and setter, with no checks on the values.
 */
package com.vallezo.ultimediawebview;

public class WidgetUltimediaError {

    private String mUrl;
    private int mErrorCode;
    private String mDescriptionError;

    /**
     * Stores each argument as given, null strings included.
     */
    public WidgetUltimediaError(String url, int errorCode, String descriptionError) {
        mUrl = url;
        mErrorCode = errorCode;
        mDescriptionError = descriptionError;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getDescriptionError() {
        return mDescriptionError;
    }

    public void setDescriptionError(String descriptionError) {
        mDescriptionError = descriptionError;
    }
}
