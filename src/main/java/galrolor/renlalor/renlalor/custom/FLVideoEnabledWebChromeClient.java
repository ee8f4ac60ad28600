package galrolor.renlalor.renlalor.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.ultimediawebview.VideoEnabledWebChromeClient;

/**
 * The article's fullscreen video client: the shared logic of VideoEnabledWebChromeClient on an FLVideoEnabledWebView.
 */
public class FLVideoEnabledWebChromeClient extends VideoEnabledWebChromeClient {

    /**
     * The activity is not needed: the caller's ToggledFullscreenCallback handles its window.
     */
    public FLVideoEnabledWebChromeClient(Activity activity, View activityNonVideoView, ViewGroup activityVideoView, View loadingView, FLVideoEnabledWebView webView) {
        super(activityNonVideoView, activityVideoView, loadingView, webView);
    }
}
