/*
 * Loads a page in a WebView by POSTing the UTF-8 bytes of the post body to a URL. Both values must
 * be set through the setters before the fragment reaches onActivityCreated, because construct()
 * reads them there. Every link the page follows is intercepted: mailto links open an email chooser
 * with the recipient, subject and body parsed from the link, tel links open the dialer, and http
 * or https links go to FLUtils.webAction. The WebView itself never navigates away from the first
 * page.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLWebviewFragment extends Fragment {

    private FLMainActivity activity;

    private String url;
    private String post;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FLMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_webview,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
        initNavbar();
    }

    /*
    initNavbar
     */
    public void initNavbar() {

        activity.setBackButtonHidden(false, true);
        activity.setRightButtonHidden(true);
        activity.setShareHidden(true);
        activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }

    /*
    construct
     */
    private void construct() {

        // webview
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and later, the WebView is switched to a software layer; older versions
            // skip this because setLayerType does not exist there.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.postUrl(url, EncodingUtils.getBytes(post, "UTF-8"));
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // emails
                if (url.startsWith("mailto:")) {

                    // replace removes every "mailto:" in the string, not just the prefix. The part
                    // before the first "?" is the recipient, and anything after a second "?" is
                    // ignored.
                    String mailto = url.replace("mailto:", "").trim();
                    String[] mailtoList = mailto.split("\\?");
                    String mail = "";
                    String subject = "";
                    String body = "";
                    if (mailtoList != null && mailtoList.length > 0) {
                        mail = mailtoList[0];
                    }
                    if (mailtoList != null && mailtoList.length > 1) {

                        String arguments = mailtoList[1];
                        String[] args = arguments.split("\\&");
                        for (String arg : args) {
                            // Only pairs that split into exactly two parts are used. "subject="
                            // with an empty value splits into one part, and a value containing "="
                            // splits into three, so both are dropped.
                            String[] params = arg.split("\\=");
                            if (params != null && params.length == 2) {

                                if (params[0].toLowerCase(Locale.FRANCE).contentEquals("subject")) {
                                    try {
                                        subject = URLDecoder.decode(params[1], "utf-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else if (params[0].toLowerCase(Locale.FRANCE).contentEquals("body")) {
                                    try {
                                        body = URLDecoder.decode(params[1], "utf-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    sendIntent.setType("message/rfc822");
                    // The message/rfc822 type, together with a chooser, lets the user pick which
                    // app sends the mail. A missing subject or body is sent as an empty string.
                    startActivity(Intent.createChooser(sendIntent, "Email"));
                }


                // téléphone
                else if (url.startsWith("tel:")) {

                    // Spaces are removed so that a number written as "01 23 45" reaches the dialer
                    // as "012345". ACTION_DIAL only pre-fills the number and does not place the
                    // call.
                    String uri = "tel:" + url.replace("tel:", "").replace(" ", "");
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    startActivity(intent);
                }

                // url
                else if (url.startsWith("http://") || url.startsWith("https://")) {
                    FLUtils.webAction(activity, url);
                }

                // Returning true for every URL stops the WebView from loading any link itself,
                // including schemes not handled above, which are silently dropped.
                return true;
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Read only once, when construct() calls postUrl. Changing it afterwards does not reload
        // the page.
        this.url = url;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        // Encoded as UTF-8 and sent as the POST body on the first load.
        this.post = post;
    }
}
