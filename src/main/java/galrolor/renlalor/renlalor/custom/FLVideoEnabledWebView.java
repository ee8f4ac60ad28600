/*
 * Gives the page a javascript object named _VideoEnabledWebView, whose notifyVideoEnd ends
 * fullscreen video through the chrome client. setWebChromeClient remembers the client only when it
 * is a VideoEnabledWebChromeClient, so with any other client a call from the page does nothing.
 */
package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.vallezo.ultimediawebview.VideoEnabledWebChromeClient;

/**
 * WebView whose page can end its fullscreen video through _VideoEnabledWebView.notifyVideoEnd().
 */
public class FLVideoEnabledWebView extends WebView {

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;

    public FLVideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The page's scripts can see only public methods marked @JavascriptInterface, which here
        // means notifyVideoEnd.
        addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        videoEnabledWebChromeClient = client instanceof VideoEnabledWebChromeClient ? (VideoEnabledWebChromeClient) client : null;
    }

    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd() {
            // Called on a web view thread: the views change on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The field is read on the main thread when the task runs, so a client set or
                    // cleared after the post is the one used.
                    if (videoEnabledWebChromeClient != null) {
                        videoEnabledWebChromeClient.onHideCustomView();
                    }
                }
            });
        }
    }
}
