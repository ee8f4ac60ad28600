/*
 * Draws one settings row from a layout: an optional icon, a title, and then either an accessory
 * image for plain rows or an on/off control for switch rows. After construction the caller must
 * call init to choose the row type. A listener, if set, gets clickAction for plain rows and
 * switchAction with the new state for switch rows. The isSelected flag holds the on/off state for
 * both switch forms: the platform Switch on Lollipop and newer, and a tappable image on older
 * releases.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLSettingsButton extends RelativeLayout {

    private RelativeLayout settingsPictoParent;
    private ImageView settingsButtonPicto;
    private TextView settingsButtonTitleTextView;
    private ImageView settingsButtonImageview;
    private ImageView settingsButtonAccessory;
    private RelativeLayout settingsButtonParent;
    private String title;
    private int picto;
    private Switch settingsButtonSwitch;
    private FLMainActivity activity;
    private FLSettingsButtonListener settingsListener;
    private FLSettingButtonType type;
    /**
     * The platform switch and the image fallback share this on/off state, which starts off.
     * setSelected changes only this flag, not what is drawn.
     */
    private boolean isSelected = false;
    private ImageLoader imageLoader;

    public enum FLSettingButtonType {
        TypeNormal,
        TypeSwitch
    }

    public FLSettingsButton(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        // The view must be inflated with an FLMainActivity context, because any other context
        // makes this cast throw ClassCastException.
        this.activity = (FLMainActivity) activity;
        construct();
    }

    public interface FLSettingsButtonListener{
        public void switchAction(FLSettingsButton view, boolean value);
        public void clickAction(FLSettingsButton view);
    }

    public FLSettingsButtonListener getSettingsListener() {
        return settingsListener;
    }

    public void setSettingsListener(FLSettingsButtonListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    private void construct(){
        imageLoader = new ImageLoader(activity);
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_setttings_button, this, true);

        settingsButtonParent = (RelativeLayout) findViewById(R.id.settingsButtonParent);
        settingsPictoParent = (RelativeLayout) findViewById(R.id.settingsPictoParent);
        settingsButtonPicto = (ImageView) findViewById(R.id.settingsButtonPicto);
        settingsButtonTitleTextView = (TextView) findViewById(R.id.settingsButtonTitleTextView);
        settingsButtonImageview = (ImageView) findViewById(R.id.settingsButtonImageview);
        settingsButtonSwitch = (Switch) findViewById(R.id.settingsButtonSwitch);

        // Before Lollipop this image stands in for the switch, and each tap toggles the state
        // through switchAction.
        settingsButtonImageview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAction();
            }
        });
        settingsButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is updated before the listener is told, so isSelected returns the same
                // value the listener receives.
                isSelected = isChecked;
                if (settingsListener != null)
                    settingsListener.switchAction(FLSettingsButton.this, isSelected);
            }
        });
        settingsButtonAccessory = (ImageView) findViewById(R.id.settingsButtonAccessory);
    }

    public void init(FLMainActivity activity, int image, String title, FLSettingButtonType type){

        settingsButtonTitleTextView.setText(title);

        // An image of zero means no icon: the icon container is removed and the title gets a 10 dp
        // left margin instead.
        if (image != 0)
            settingsButtonPicto.setImageResource(image);
        else {
            settingsPictoParent.setVisibility(View.GONE);
            ((LayoutParams) settingsButtonTitleTextView.getLayoutParams()).leftMargin = FLUtils.getValueInDP(activity, 10);
        }
        if (type == FLSettingsButton.FLSettingButtonType.TypeSwitch) {
            settingsButtonAccessory.setVisibility(View.GONE);
            // From Lollipop on, the platform Switch is shown. Older releases show the image toggle
            // on a white background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settingsButtonImageview.setVisibility(View.GONE);
                settingsButtonSwitch.setVisibility(View.VISIBLE);
            }
            else{
                settingsButtonSwitch.setVisibility(View.GONE);
                settingsButtonImageview.setVisibility(View.VISIBLE);
                settingsButtonParent.setBackgroundResource(android.R.color.white);
            }

        }
        else{
            settingsButtonSwitch.setVisibility(View.GONE);
            settingsButtonImageview.setVisibility(View.GONE);
            settingsButtonAccessory.setVisibility(View.VISIBLE);
            settingsButtonParent.setBackgroundResource(R.drawable.selector_settings);
        }
        // Only plain rows get a click listener on the whole row; switch rows respond only through
        // their switch or image.
        if (type == FLSettingButtonType.TypeNormal) {
            settingsButtonParent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settingsListener != null)
                        settingsListener.clickAction(FLSettingsButton.this);
                }
            });
        }
    }

    public void updateWithUrl(String url){
        // The old icon is cleared first so it does not stay on screen while the loader fetches the
        // URL, with gray as the placeholder.
        settingsButtonPicto.setImageResource(0);
        imageLoader.DisplayImage(url, settingsButtonPicto, R.color.gray);
    }

    private void switchAction(){
        // This flips the state, redraws the image with the matching drawable and notifies the
        // listener. For example, off becomes on and switchAction(this, true) is sent.
        isSelected = !isSelected;
        settingsButtonImageview.setBackgroundResource(isSelected ? R.drawable.switch_on : R.drawable.switch_off);
        if (settingsListener != null)
            settingsListener.switchAction(this, isSelected);
    }

    public void updateStatus(boolean status){
        this.isSelected = status;
        // For the image toggle, the flag is inverted first so that the flip in switchAction lands
        // back on status and also redraws and notifies. For example, status true sets true,
        // inverts to false, then switchAction flips it to true. The platform switch notifies
        // through its change listener only when its checked state really changes.
        if (settingsButtonImageview.getVisibility() == View.VISIBLE) {
            isSelected = !isSelected;
            switchAction();
        }
        else
            settingsButtonSwitch.setChecked(isSelected);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
