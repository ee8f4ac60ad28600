/*
 * Shows a short message made of a pictogram and a line of text, inflated from view_message.
 * construct finds the three child views once, and loadWithPictoAndText fills the icon and the text
 * from the caller's data.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;

public class FLMessageView extends RelativeLayout {

    private View messageBackgroundView = null;
    private ImageView messagePictoImageView = null;
    private TextView messageTextView = null;

    private FLMainActivity activity = null;

    public FLMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
    }

    /**
     * Public and also run by the constructor, so a second call would inflate view_message into
     * this view a second time.
     */
    public void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_message, this, true);

        messageBackgroundView = findViewById(R.id.messageBackgroundView);
        messagePictoImageView = (ImageView) findViewById(R.id.messagePictoImageView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);

    }

    /**
     * resPicto must be a drawable resource id, and it is set as the image source, not the
     * background.
     */
    public void loadWithPictoAndText(int resPicto, String text) {
        messagePictoImageView.setImageResource(resPicto);
        messageTextView.setText(text);
    }

    public View getMessageBackgroundView() {
        return messageBackgroundView;
    }

    /**
     * Replaces only the stored reference, and the view in the inflated layout is neither moved nor
     * removed.
     */
    public void setMessageBackgroundView(View messageBackgroundView) {
        this.messageBackgroundView = messageBackgroundView;
    }

}
