/*
 * Shows a sponsored item as an image, a title and a body text, inflated from a layout. loadDatas
 * fills these views from an FLSponsorise and keeps an FLNews alongside it.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;

public class FLSponsoriseButton extends LinearLayout {

    private TextView sponsoriseButtonTitleTextView;
    private TextView sponsoriseButtonContentTextView;
    private ImageLoader imageLoader;
    private FLNews news;
    private FLSponsorise sponsorise;
    private ImageView sponsoriseButtonImageView;

    private FLMainActivity activity;

    public FLSponsoriseButton(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        this.activity = (FLMainActivity) activity;
        construct();
    }

    public FLSponsoriseButton(Context activity, ImageLoader imageLoader) {
        super(activity);
        this.activity = (FLMainActivity) activity;
        construct();
    }

    public void construct() {

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_sponsorise_button, this, true);

        // The loader is created here when none is set yet, so loadDatas can use it without a null
        // check.
        if (imageLoader == null)
            imageLoader = new ImageLoader(activity);

        sponsoriseButtonImageView = (ImageView) findViewById(R.id.sponsoriseButtonImageView);
        sponsoriseButtonTitleTextView = (TextView) findViewById(R.id.sponsoriseButtonTitleTextView);
        sponsoriseButtonContentTextView = (TextView) findViewById(R.id.sponsoriseButtonContentTextView);
    }

    public void loadDatas(FLNews news, FLSponsorise sponsorise){
        this.news = news;
        this.sponsorise = sponsorise;
        // Both references are stored even when null. If either one is null, the views keep their
        // previous content. The FLNews itself is never drawn here.
        if (news == null || sponsorise == null)
            return;
        // The picture loads through the image loader, with white as the placeholder.
        imageLoader.DisplayImage(sponsorise.getImage(), sponsoriseButtonImageView, android.R.color.white);
        sponsoriseButtonTitleTextView.setText(sponsorise.getTitle());
        sponsoriseButtonContentTextView.setText(sponsorise.getContent());
    }
}
