// Stand-in for the video ad library's SASPlayerAdConfig: the ad placement (network, site, page,
// format, target) handed to the HTML ad player. Ads are not rebuilt.
package com.smartadserver.android.videolibrary;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SASPlayerAdConfig {

    /** No test placement is carried: in ad test mode the content plays without ads. */
    public static final SASPlayerAdConfig TEST_MODE_PLAYER_AD_CONFIG = null;

    public final int networkId;
    public final int siteId;
    public final String pageId;
    public final int formatId;
    public final String target;
    /** The one format serves every ad break, the postroll included. */
    public final int postrollFormatId;

    public SASPlayerAdConfig(int networkId, int siteId, String pageId, int formatId, String target) {
        this.networkId = networkId;
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
        this.target = target;
        this.postrollFormatId = formatId;
    }

    /** The player configuration: the given extra settings, or none. */
    public JSONObject getExtraConfigJSON(JSONObject extraConfig) {
        return extraConfig != null ? extraConfig : new JSONObject();
    }

    /** The ad call configuration: this placement plus the given extra parameters. */
    public JSONObject getCallConfigJSON(JSONObject extraParameters) {
        JSONObject json = new JSONObject();
        try {
            json.put("networkId", networkId);
            json.put("siteId", siteId);
            json.put("pageId", pageId);
            json.put("formatId", formatId);
            json.put("target", target);
            if (extraParameters != null) {
                Iterator<String> keys = extraParameters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, extraParameters.get(key));
                }
            }
        } catch (JSONException e) {
        }
        return json;
    }
}
