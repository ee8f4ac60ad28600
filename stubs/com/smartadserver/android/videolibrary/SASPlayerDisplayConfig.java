// Stand-in for the video ad library's SASPlayerDisplayConfig: the look of the player controls
// (colours, texts, button images by control id and player type 0 = ad player, 1 = content player).
// Only plain default values; no custom image is set, so the buttons get blank images.
package com.smartadserver.android.videolibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

public class SASPlayerDisplayConfig {

    // Control ids of the images: 0 enter fullscreen, 1 exit fullscreen, 2 large play, 3 pause,
    // 4 play, 5 seek bar thumb.
    private static final int[] IMAGE_HEIGHTS = {32, 32, 80, 40, 40, 30};

    public boolean useDefaultBrowser = false;
    public String prerollMessageLabel = "";
    public String midrollMessageLabel = "";
    public String postrollMessageLabel = "";

    private final Bitmap[][] images = new Bitmap[IMAGE_HEIGHTS.length][2];
    private boolean bitmapsReady = false;

    public int getImageHeight(int controlId, int playerType) {
        return IMAGE_HEIGHTS[controlId];
    }

    /** No image resource is set. */
    public int getImageResourceId(int controlId, int playerType) {
        return 0;
    }

    /** No image url is set. */
    public URL getImageUrl(int controlId, int playerType) {
        return null;
    }

    /** No image bitmap is set. */
    public Bitmap getImageBitmap(int controlId, int playerType) {
        return null;
    }

    public synchronized Bitmap getImage(int controlId, int playerType) {
        if (images[controlId][playerType] == null) {
            int height = getImageHeight(controlId, playerType);
            images[controlId][playerType] = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
        }
        return images[controlId][playerType];
    }

    public synchronized void setResizedImage(Bitmap image, int controlId, int playerType) {
        images[controlId][playerType] = image;
    }

    public boolean areBitmapsReady() {
        return bitmapsReady;
    }

    public void setBitmapsReady(boolean bitmapsReady) {
        this.bitmapsReady = bitmapsReady;
    }

    public int getSpinnerColor(int playerType) {
        return Color.WHITE;
    }

    public int getSBHeight(int playerType) {
        return 6;
    }

    /** 4 puts the seek bar above the controls; anything else below. */
    public int getSBPosition(int playerType) {
        return 0;
    }

    public int getSBBufferedColor(int playerType) {
        return Color.GRAY;
    }

    public int getSBPlayedColor(int playerType) {
        return Color.WHITE;
    }

    public int getSBUnbufferedColor(int playerType) {
        return Color.DKGRAY;
    }

    public int getBgColor(int controlId) {
        return 0x80000000;
    }

    public int getBorderColor(int controlId) {
        return Color.TRANSPARENT;
    }

    public int getTextColor(int controlId) {
        return Color.WHITE;
    }

    public int getTextSize(int controlId) {
        return 12;
    }

    public Typeface getTextFont(int controlId) {
        return Typeface.DEFAULT;
    }

    /** 2 left, 3 right, anything else centred. */
    public int getTextAlignment(int controlId) {
        return 0;
    }

    public boolean isFullscreenCtrlActive(int playerType) {
        return true;
    }

    public boolean isResumeCtrlActive(int playerType) {
        return true;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("useDefaultBrowser", useDefaultBrowser);
            json.put("prerollMessageLabel", prerollMessageLabel);
            json.put("midrollMessageLabel", midrollMessageLabel);
            json.put("postrollMessageLabel", postrollMessageLabel);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
