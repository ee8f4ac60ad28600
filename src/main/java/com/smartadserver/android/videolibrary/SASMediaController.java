/*
 * Replaces the standard MediaController layout with controls built from an SASPlayerDisplayConfig.
 * The buttons and containers are created once in init and moved to a new parent each time
 * setAnchorView runs. On each anchor, setAnchorView hides the inherited rows and moves the
 * inherited time views and seek bar into the custom controls bar and seek bar container. Their
 * order depends on getSBPosition. The shared state is the attached SASVideoView (set by
 * setMediaPlayer), the display config, and the fullscreen and resume flags. The config and its
 * bitmaps should be ready before setAnchorView, because the custom views are built only then.
 */
package com.smartadserver.android.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * SASMediaController is an extension of MediaController that provides a custom and dynamic design,
 * according to an {@link SASPlayerDisplayConfig} object.
 */
public class SASMediaController extends MediaController {

  
  /** Default theme to be used for this SAS video player. */
  private static int mTheme = android.R.style.Theme_Holo;
  
  // attached VideoView
  private SASVideoView mAttachedSASVideoView = null;

  // Control bar
  private LinearLayout mControlsBar;
  private ImageButton mFullscreenButton;
  private ImageButton mPlayPauseButton;
  
  
  /**
   * Centered on the anchor view, and visible only while the video is paused by the play/pause
   * button (see updatePlayPause).
   */
  private ImageButton mResumeButton;
  private LinearLayout mSeekBarContainer;
  
  /**
   * Raw pixel value, not scaled for density, used on both sides of the controls bar and around the
   * "/" separator.
   */
  private final int mPadding = 10;
  
  /**
   * Changed only through setFullscreenState; it chooses which fullscreen image is shown and
   * whether a click enters or exits fullscreen.
   */
  private boolean mFullscreenState = false;
  /**
   * Set when the play/pause button pauses playback and cleared when either button starts it, so a
   * pause made elsewhere leaves the resume button hidden.
   */
  private boolean mResumeState = false;
  
  // Display Config
  private SASPlayerDisplayConfig mPlayerDisplayConfig;
  
  /**
   * Set the <code>SASPlayerDisplayConfig</code>.
   * 
   * @param playerDisplayConfig the new <code>SASPlayerDisplayConfig</code>.
   */
  public void setPlayerDisplayConfig(SASPlayerDisplayConfig playerDisplayConfig) {
    // Setting the config only refreshes the fullscreen button's visibility; the layout built from
    // it is applied on the next setAnchorView.
    mPlayerDisplayConfig = playerDisplayConfig;
    updateFullscreenButton();
  }


  /**
   * Constructors from MediaController.
   */
  public SASMediaController(Context context) {
    // Each constructor wraps the caller's context in the Holo theme for the inherited views, while
    // init builds its own buttons with the unwrapped context.
    super(new ContextThemeWrapper(context, mTheme));
    
    init(context);
  }

  public SASMediaController(Context context, AttributeSet attrs) {
    super(new ContextThemeWrapper(context, mTheme), attrs);
    
    init(context);
  }

  public SASMediaController(Context context, boolean useFastForward) {
    super(new ContextThemeWrapper(context, mTheme), useFastForward);
    
    init(context);
  }
  
  /**
   * Builds the views once and leaves them without a parent, so no images are set yet; the
   * fullscreen button starts GONE because no config or video view exists at this point.
   */
  private void init(Context context) {
    LinearLayout.LayoutParams lp;
    
    // Create a icon button to control the fullscreen mode
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.CENTER;
    lp.setMargins(0, 0, 0, 0);
    
    mFullscreenButton = new ImageButton(context);
    mFullscreenButton.setLayoutParams(lp);
    mFullscreenButton.setPadding(0, 0, 0, 0);
    mFullscreenButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mFullscreenButton.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        // A click acts only when an SASVideoView with a handler is attached; the button does not
        // flip mFullscreenState itself but waits for setFullscreenState.
        if (!mFullscreenState) {
          if (mAttachedSASVideoView != null) {
            SASVideoView.FullscreenModeHandler fsModeHandler = mAttachedSASVideoView.getFullscreenModeHandler();
            if (fsModeHandler != null) {
              fsModeHandler.enterFullscreen();
            }
          }
        } else {
          if (mAttachedSASVideoView != null) {
            SASVideoView.FullscreenModeHandler fsModeHandler = mAttachedSASVideoView.getFullscreenModeHandler();
            if (fsModeHandler != null) {
              fsModeHandler.exitFullscreen();
            }
          }
        }
      }
    });
    
    updateFullscreenButton();
    
    // Create a icon button to control play and pause mode
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.CENTER;
    lp.setMargins(0, 0, 0, 0);
    
    mPlayPauseButton = new ImageButton(context);
    mPlayPauseButton.setLayoutParams(lp);
    mPlayPauseButton.setPadding(0, 0, 0, 0);
    mPlayPauseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        if (mAttachedSASVideoView != null) {
          // isPlaying at click time decides the toggle; pausing here sets mResumeState, which
          // later makes the resume button visible.
          if (mAttachedSASVideoView.isPlaying()) {
            mAttachedSASVideoView.pause();
            mResumeState = true;
          } else {
            mAttachedSASVideoView.start();
            mResumeState = false;
          }
          updatePlayPause();
        }
      }
    });
    
    // Create a icon button to control resume mode
    RelativeLayout.LayoutParams lpOfResume = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The centering rule takes effect because setControlsScreen adds this button only to a
    // RelativeLayout anchor.
    lpOfResume.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
    lpOfResume.setMargins(0, 0, 0, 0);
    
    mResumeButton = new ImageButton(context);
    mResumeButton.setLayoutParams(lpOfResume);
    mResumeButton.setPadding(0, 0, 0, 0);
    mResumeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mResumeButton.setVisibility(View.GONE);
    mResumeButton.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        if (mAttachedSASVideoView != null) {
          // Starts playback only when it is stopped, then refreshes the images and the resume
          // visibility in either case.
          if (!mAttachedSASVideoView.isPlaying()) {
            mAttachedSASVideoView.start();
            mResumeState = false;
          } 
          updatePlayPause();
        }
      }
    });
    
    // Set a container for playPause, timer and fullscreen buttons
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    lp.setMargins(0, 0, 0, 0);
    
    mControlsBar = new LinearLayout(context);
    mControlsBar.setLayoutParams(lp);

    // Set a container for the seek bar
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    lp.setMargins(0, 0, 0, 0);
    
    mSeekBarContainer = new LinearLayout(context);
    mSeekBarContainer.setLayoutParams(lp);
  }
  
  /**
   * Needs a non-null config with its bitmaps loaded. The bar is detached and emptied first, so
   * repeated anchoring never adds it or its children twice.
   */
  @SuppressWarnings("deprecation")
  private void setControlsBar(final ViewGroup parentView, TextView currentTime, TextView endTime) {
    Bitmap bitmap = mPlayerDisplayConfig.getImage(5, 1);
    ViewParent viewParent = mControlsBar.getParent();
    int height = 0;
    int paddingTopAndBottom = 0;
    int ctrlSBPosition =  mPlayerDisplayConfig.getSBPosition(1);
    ShapeDrawable colorBgActive = new ShapeDrawable();
    
    
    // When fullscreen is inactive, height stays 0 and drops out of the maximum taken below.
    if (mPlayerDisplayConfig.isFullscreenCtrlActive(1)) {
      int enterFullscreenHeight = mPlayerDisplayConfig.getImageHeight(0, 1);
      int exitFullscreenHeight = mPlayerDisplayConfig.getImageHeight(1, 1);
      height = Math.max(enterFullscreenHeight, exitFullscreenHeight);
    }
    
    // Half the difference between the thumb bitmap used by setSeekBar and the seek bar height; for
    // example, a 40 px bitmap and a 10 px bar give 20 - 5 = 15.
    paddingTopAndBottom = bitmap.getHeight() / 2 - mPlayerDisplayConfig.getSBHeight(1) / 2;
    
    if (viewParent != null && viewParent instanceof ViewGroup) {
      ((ViewGroup) viewParent).removeView(mControlsBar);      
    }
    
    // Remove all child
    mControlsBar.removeAllViews();
    
    int controlsBarHeight[] = {mPlayerDisplayConfig.getImageHeight(3, 1)
                             , mPlayerDisplayConfig.getImageHeight(4, 1)
                             , height};
    // The tallest of the three heights plus the padding; for example, 30, 36 and 24 with padding
    // 15 give 51.
    mControlsBar.getLayoutParams().height = Math.max(controlsBarHeight[0], Math.max(controlsBarHeight[1], controlsBarHeight[2])) + paddingTopAndBottom;
    mControlsBar.requestLayout();
    // Position 4 puts the seek bar above this bar (see setAnchorView), so the padding moves from
    // the top to the bottom.
    if (ctrlSBPosition != 4) {
      mControlsBar.setPadding(mPadding, paddingTopAndBottom, mPadding, 0);
    } else {
      mControlsBar.setPadding(mPadding, 0, mPadding, paddingTopAndBottom);
    }
    
    
    // Background
    colorBgActive.getPaint().setColor(mPlayerDisplayConfig.getBgColor(1));
    
    // setBackground exists only from API 16, so older versions use the deprecated setter; the
    // buttons get no background, leaving only their bitmaps over the bar color.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      mControlsBar.setBackgroundDrawable(colorBgActive);
      mFullscreenButton.setBackgroundDrawable(null);
      mPlayPauseButton.setBackgroundDrawable(null);
      mResumeButton.setBackgroundDrawable(null);
    } else {
      mControlsBar.setBackground(colorBgActive);
      mFullscreenButton.setBackground(null);
      mPlayPauseButton.setBackground(null);
      mResumeButton.setBackground(null);
    }
    
    // Set Timer Control
    setTimerControl(currentTime, endTime);
    
    // Runs after the time views are added, so the fullscreen button is appended last and
    // play/pause is inserted at index 0. The row reads: play/pause, current time, "/", end time,
    // fullscreen.
    setButtonControl(parentView);
    
    // Add child
    parentView.addView(mControlsBar);
  }

  private void setButtonControl(ViewGroup parentView) {
    ViewParent viewParent = null;
    // The first child of the inherited layout holds the default buttons; setAnchorView hides it
    // but keeps it so this lookup works.
    LinearLayout timeAndButtonLinearLayout = (LinearLayout)parentView.getChildAt(0);
    // Add fullscreen button
    // remove first view parent
    viewParent = mFullscreenButton.getParent();
    if (viewParent != null && viewParent instanceof ViewGroup) {
      ((ViewGroup) viewParent).removeView(mFullscreenButton);      
    }
    
    if (mPlayerDisplayConfig.isFullscreenCtrlActive(1)) {
      // add fullscreen button
      mControlsBar.addView(mFullscreenButton);
    }
    
    // first of all, remove play/pause button if is the view is not the own play/pause button, if exists
    for (int i = 0; i < timeAndButtonLinearLayout.getChildCount(); ++i) {
      View v = timeAndButtonLinearLayout.getChildAt(i);
      if (v instanceof ImageButton && !v.equals(mFullscreenButton)) {
        ImageButton imageButton = (ImageButton)v;
        // The inherited pause button is matched by its resource name and removed only when an
        // SASVideoView is attached; the loop stops at the first match.
        if (this.getResources().getResourceName(imageButton.getId()).contains("pause") && mAttachedSASVideoView != null) {
          // remove the default pause button
          viewParent = imageButton.getParent();
          if (viewParent != null && viewParent instanceof ViewGroup) {
            ((ViewGroup)viewParent).removeView(imageButton);      
          }
          // we stop the research of a possibly play/pause button here (one play/pause button is displayed only)
          break;
        }
      }
    }
    // Add play/pause button
    viewParent = mPlayPauseButton.getParent();
    if (viewParent != null && viewParent instanceof ViewGroup) {
      ((ViewGroup) viewParent).removeView(mPlayPauseButton);      
    }
    // Index 0 places the button before the time views that are already in the bar.
    mControlsBar.addView(mPlayPauseButton, 0);
    
    // Both update methods return early while a button has no parent, so they run only after the
    // buttons are in the bar.
    updateEnterExitFullscreen();
    updatePlayPause();
  }
  
  /**
   * Restyles the current and end time views taken from the inherited row and adds them with a new
   * "/" separator between them.
   */
  private void setTimerControl(TextView currentTime, TextView endTime) {
    TextView centerText = new TextView(mControlsBar.getContext());
    LinearLayout.LayoutParams lp;

    // Set Timer Control
    // Current time
    lp = (LinearLayout.LayoutParams) currentTime.getLayoutParams();
    lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    // A weight of 1 lets a time view take spare width, with its gravity pushing the text toward
    // the separator. A value of 2 leaves only the end time stretching, so the group sits at the
    // start. A value of 3 (checked below) leaves only the current time stretching. Any other value
    // weights both, keeping the group centered.
    if (mPlayerDisplayConfig.getTextAlignment(3) != 2) {
      lp.weight = 1;
    }
    lp.setMargins(0, 0, 0, 0);
    currentTime.requestLayout();
    currentTime.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    currentTime.setIncludeFontPadding(false);
    currentTime.setPadding(0, 0, 0, 0);
    currentTime.setTextColor(mPlayerDisplayConfig.getTextColor(3));
    currentTime.setTextSize(mPlayerDisplayConfig.getTextSize(3));
    currentTime.setTypeface(mPlayerDisplayConfig.getTextFont(3));

    mControlsBar.addView(currentTime);
    
    // Center
    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    lp.setMargins(0, 0, 0, 0);

    centerText.setGravity(Gravity.CENTER);
    centerText.setIncludeFontPadding(false);
    centerText.setLayoutParams(lp);
    centerText.setPadding(mPadding, 0, mPadding, 0);
    centerText.setText("/");
    centerText.setTextColor(mPlayerDisplayConfig.getTextColor(4));
    centerText.setTextSize(mPlayerDisplayConfig.getTextSize(4));
    centerText.setTypeface(mPlayerDisplayConfig.getTextFont(4));

    mControlsBar.addView(centerText);
    
    // Duration
    lp = (LinearLayout.LayoutParams) endTime.getLayoutParams();
    lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
    lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    if (mPlayerDisplayConfig.getTextAlignment(3) != 3) {
      lp.weight = 1;
    }
    lp.setMargins(0, 0, 0, 0);
    endTime.requestLayout();
    endTime.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    endTime.setIncludeFontPadding(false);
    endTime.setPadding(0, 0, 0, 0);
    endTime.setTextColor(mPlayerDisplayConfig.getTextColor(4));
    endTime.setTextSize(mPlayerDisplayConfig.getTextSize(4));
    endTime.setTypeface(mPlayerDisplayConfig.getTextFont(4));

    mControlsBar.addView(endTime);
  }
  
  /**
   * Puts the inherited SeekBar in mSeekBarContainer with a bitmap thumb, three colored progress
   * layers and a background. mutate lets these edits change only this seek bar's drawable.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  private void setSeekBar(ViewGroup parentView, SeekBar seekBar) {
    Bitmap bitmap = mPlayerDisplayConfig.getImage(5, 1);
    
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
    LayerDrawable progress = (LayerDrawable) seekBar.getProgressDrawable().mutate();
    StateListDrawable statesDrawable = new StateListDrawable();
    
    ViewParent viewParent = this.mSeekBarContainer.getParent();
    
    int ctrlSBHeight = mPlayerDisplayConfig.getSBHeight(1);
    int padding;
    ShapeDrawable colorActif;
    
    // remove the seek bar container from its parent, if any
    if (viewParent != null && viewParent instanceof ViewGroup) {
      ((ViewGroup) viewParent).removeView(this.mSeekBarContainer);      
    }
    
    // set the seek bar layout params
    lp.height = bitmap.getHeight();
    lp.width = LinearLayout.LayoutParams.MATCH_PARENT;

    // Outside position 4, Math.min(0, ...) keeps the bottom margin at zero or below. For example,
    // a bar of 10 and a thumb of 40 give 5 - 20 = -15, drawing the next view up by 15 px.
    if (mPlayerDisplayConfig.getSBPosition(1) == 4) {
      lp.setMargins(0, 0, 0, 0);
    } else {
      lp.setMargins(0, 0, 0, Math.min(0, ctrlSBHeight / 2 - bitmap.getHeight() / 2));
    }
    
    // setting the seekbar's thumb
    statesDrawable.addState(new int[0], new BitmapDrawable(this.getResources(), bitmap)); 
    
    seekBar.requestLayout();
    
    // SeekBarDrawable setter
    seekBar.setPadding(0, 0, 0, 0);
    // A state list whose single entry has an empty state set shows the bitmap in every state.
    seekBar.setThumb(statesDrawable);
    
    // Insets each layer so its visible band is about ctrlSBHeight tall. For example, thumb 40,
    // layer 60 and bar 10 give 40 / 2 - 10 / 2 = 15 px top and bottom.
    padding = Math.min(bitmap.getHeight(), progress.getDrawable(0).getIntrinsicHeight()) / 2 - ctrlSBHeight / 2;
    
    // Background before the seek thumb
    colorActif= new ShapeDrawable();
    colorActif.getPaint().setColor(mPlayerDisplayConfig.getSBUnbufferedColor(1));
    
    // Replacing each layer under its existing id keeps the ids ProgressBar uses to find the
    // progress layers.
    progress.setDrawableByLayerId(progress.getId(0), colorActif);
    progress.setLayerInset(0, 0, padding, 0, padding);
    
    // Second progress (Buffer)
    colorActif= new ShapeDrawable();
    colorActif.getPaint().setColor(mPlayerDisplayConfig.getSBBufferedColor(1));
    
    // A ScaleDrawable with horizontal scale 1 draws only the fraction given by its level, starting
    // from the start edge, so this band follows the buffered amount.
    progress.setDrawableByLayerId(progress.getId(1), new ScaleDrawable(colorActif, Gravity.START | Gravity.CENTER_VERTICAL, 1, 0));
    progress.setLayerInset(1, 0, padding, 0, padding);
    
    // Third progress (Current play time)
    colorActif= new ShapeDrawable();
    colorActif.getPaint().setColor(mPlayerDisplayConfig.getSBPlayedColor(1));
    
    progress.setDrawableByLayerId(progress.getId(2), new ScaleDrawable(colorActif, Gravity.START | Gravity.CENTER_VERTICAL, 1, 0));
    progress.setLayerInset(2, 0, padding, 0, padding);
    
    // Set background
    colorActif= new ShapeDrawable();
    colorActif.getPaint().setColor(mPlayerDisplayConfig.getBgColor(1));
    LayerDrawable background = new LayerDrawable(new Drawable[] {colorActif});
    // Outside position 4, the background leaves the bottom ctrlSBHeight uncovered. At position 4
    // it starts below the bar's center line plus half its height, e.g. 40 / 2 + 10 / 2 = 25 px
    // down.
    if (mPlayerDisplayConfig.getSBPosition(1) != 4) {
      background.setLayerInset(0, 0, 0, 0, ctrlSBHeight);      
    } else {
      int top = bitmap.getHeight() / 2 + ctrlSBHeight / 2;
      background.setLayerInset(0, 0, top, 0, 0);
    }
    
    
    // Background container
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      this.mSeekBarContainer.setBackgroundDrawable(background);      
    } else {
      this.mSeekBarContainer.setBackground(background);
    }
    
    // setAnchorView has already removed the seek bar from its inherited row, which addView
    // requires, since a view can have only one parent.
    this.mSeekBarContainer.removeAllViews();
    this.mSeekBarContainer.addView(seekBar);
    parentView.addView(this.mSeekBarContainer);
  }
  
  /**
   * Removes the resume button from any RelativeLayout parent before re-adding it, and adds it only
   * when a config exists and isResumeCtrlActive(1) holds.
   */
  private void setControlsScreen(ViewGroup parentView) {
    ViewParent viewParent = mResumeButton.getParent();
    
    // remove resumeButton
    if (viewParent != null && viewParent instanceof RelativeLayout) {
      ((RelativeLayout) viewParent).removeView(mResumeButton);      
    }
    
    if (mPlayerDisplayConfig != null && mPlayerDisplayConfig.isResumeCtrlActive(1) ) {
      parentView.addView(mResumeButton);
    }
  }
  
  /**
   * Does nothing until setButtonControl has placed the button. Otherwise it sizes the button to
   * the bitmap picked by mFullscreenState: index 1 when true, 0 when false.
   */
  private void updateEnterExitFullscreen() {
    if (mPlayerDisplayConfig != null) {
      ViewParent viewParent = mFullscreenButton.getParent();
      if (viewParent == null || !(viewParent instanceof ViewGroup)) {
        return;
      }
      Bitmap bitmap = mPlayerDisplayConfig.getImage(mFullscreenState == true ? 1 : 0, 1);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFullscreenButton.getLayoutParams();
      
      lp.height = bitmap.getHeight();
      lp.width = bitmap.getWidth();
      mFullscreenButton.requestLayout();
      
      mFullscreenButton.setImageBitmap(bitmap);
    }
  }
  
  /**
   * Needs both the attached view and the config. The image follows isPlaying at call time: index 3
   * while playing, 4 otherwise.
   */
  private void updatePlayPause() {
    // When the display are ready and when we are currently displaying the video
    if (mAttachedSASVideoView != null && mPlayerDisplayConfig != null) {
      Bitmap bitmap;
      LinearLayout.LayoutParams lp;
      ViewParent viewParent;
      // Modify play/pause button
      viewParent = mPlayPauseButton.getParent();
      if (viewParent != null && viewParent instanceof ViewGroup) {
        bitmap = mPlayerDisplayConfig.getImage(mAttachedSASVideoView.isPlaying() ? 3 : 4, 1);
        lp = (LinearLayout.LayoutParams) mPlayPauseButton.getLayoutParams();

        lp.height = bitmap.getHeight();
        lp.width = bitmap.getWidth();
        mPlayPauseButton.requestLayout();

        mPlayPauseButton.setImageBitmap(bitmap);
      }
      // Modify resume button
      viewParent = mResumeButton.getParent();
      if (viewParent != null && viewParent instanceof ViewGroup) {
        bitmap = mPlayerDisplayConfig.getImage(2, 1);
        RelativeLayout.LayoutParams lpRelativeLayout = (RelativeLayout.LayoutParams) mResumeButton.getLayoutParams();

        lpRelativeLayout.height = bitmap.getHeight();
        lpRelativeLayout.width = bitmap.getWidth();
        mResumeButton.requestLayout();

        mResumeButton.setImageBitmap(bitmap);

        // Show the resume button only when the video was paused by the user
        mResumeButton.setVisibility(!mAttachedSASVideoView.isPlaying() && mResumeState ? View.VISIBLE : View.GONE);
      }
    }
  }
  
  /**
   * Visible only when all four conditions hold. setPlayerDisplayConfig and setMediaPlayer call
   * this because each can change the outcome.
   */
  public void updateFullscreenButton() {
    if (mPlayerDisplayConfig != null && mPlayerDisplayConfig.isFullscreenCtrlActive(1) 
        && mAttachedSASVideoView != null && mAttachedSASVideoView.getFullscreenModeHandler() != null) {
        mFullscreenButton.setVisibility(View.VISIBLE);
    } else {
      mFullscreenButton.setVisibility(View.GONE);      
    }
  }
  
  
  @Override
  public void show(int timeout) {
    // Refreshes the images each time the controller appears, since playback may have changed while
    // it was hidden.
    super.show(timeout);
    updatePlayPause();
  }
  
  @Override
  public void setAnchorView(View view) {
    super.setAnchorView(view);
    // Until the bitmaps are ready the inherited layout is left untouched. A null config still
    // continues, hiding the inherited rows without building custom ones.
    if (mPlayerDisplayConfig != null && !mPlayerDisplayConfig.areBitmapsReady()) {
      return;
    }

    // The anchor must be a RelativeLayout for this cast and for the resume button's centering
    // rule.
    setControlsScreen((RelativeLayout) view);
    LinearLayout motherLayout = (LinearLayout)this.getChildAt(0);
    for (int i = 0, j = motherLayout.getChildCount(); i < j; ++i) {
      if (i == 0) {
        View firstChild = motherLayout.getChildAt(i);
        firstChild.setVisibility(View.GONE);
      } else if (i == 1) {
        LinearLayout timeAndSeekBarRow = (LinearLayout)motherLayout.getChildAt(i);
        timeAndSeekBarRow.setVisibility(View.GONE);
        if (mPlayerDisplayConfig != null) {
          // Assumes the inherited row holds the current time, seek bar and end time at indices 0,
          // 1 and 2; all three are then removed so they can be re-parented.
          SeekBar seekBar = (SeekBar)timeAndSeekBarRow.getChildAt(1);
          TextView currentTime = (TextView) timeAndSeekBarRow.getChildAt(0);
          TextView endTime = (TextView) timeAndSeekBarRow.getChildAt(2);

          timeAndSeekBarRow.removeViews(0, 3);
          // Position 4 adds the seek bar container before the controls bar, placing it above; any
          // other value places it below.
          if (mPlayerDisplayConfig.getSBPosition(1) == 4) {
            setSeekBar(motherLayout, seekBar);
            setControlsBar(motherLayout, currentTime, endTime);
          } else {
            setControlsBar(motherLayout, currentTime, endTime);
            setSeekBar(motherLayout, seekBar);
          }
        }
      } else {
        motherLayout.removeViewAt(i);
      }
    }
    motherLayout.setBackgroundColor(Color.TRANSPARENT);
   
  }

  @Override
  public void setMediaPlayer(MediaPlayerControl player) {
    // An SASVideoView becomes the attached view. A player that is the attached view's internal
    // video view is ignored, keeping the SASVideoView attached. Any other player clears the
    // attachment, which hides the fullscreen button.
    if (player instanceof SASVideoView) {
      mAttachedSASVideoView = (SASVideoView) player;
      super.setMediaPlayer(player);
    } else if (mAttachedSASVideoView == null || mAttachedSASVideoView.getInternalVideoView() != player) {
      mAttachedSASVideoView = null;
      super.setMediaPlayer(player);
    }
    updateFullscreenButton();
  }
  
  /**
   * Updates only the icon; the button's visibility is left to updateFullscreenButton.
   */
  public void setFullscreenState(boolean fullscreenState) {
    mFullscreenState = fullscreenState;
    updateEnterExitFullscreen();
  }

  
  
}
