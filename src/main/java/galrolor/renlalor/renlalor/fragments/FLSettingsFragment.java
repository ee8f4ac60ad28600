/*
 * Shows the settings screen inside FLMainActivity by wiring every FLSettingsButton found in
 * fragment_settings to an action, then deciding which rows are visible and what each switch shows.
 * Once the activity exists, onActivityCreated runs initNavbar, construct and reloadDatas in that
 * order. construct fills the fields that reloadDatas reads, so reloadDatas cannot run first.
 * Account rows follow the "email" entry in the default SharedPreferences, which disconnectAction
 * blanks before calling reloadDatas again. Clicks push new fragments through
 * activity.pushFragment, open links through FLUtils.webAction, or build a web view request in
 * webPageAction; switches store their values through FLSettingsManager.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLSettingsManager;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;

/**
 * Keeps view references as fields only for rows whose visibility or switch state reloadDatas
 * changes later; rows that need only a label and a listener stay local to construct.
 */
public class FLSettingsFragment extends Fragment {

    /**
     * Set in onAttach and used by every action, dialog and preference lookup, so it must be set
     * before onActivityCreated runs.
     */
    private FLMainActivity activity;
    private FLSettingsButton settingsInscriptionButton;
    private FLSettingsButton settingsConnexionButton;
    private FLSettingsButton settingsEditButton;
    private FLSettingsButton settingsPasswordButton;
    /**
     * Shown and hidden together with the disconnect button, so no divider is left behind when the
     * logged-out rows are showing.
     */
    private View settingsDeconnexionSeparator;
    private FLSettingsButton settingsDeconnexionButton;
    private FLSettingsButton settingsPushButton;
    private FLSettingsButton settingsLectureAutoButton;
    private FLSettingsButton settingsPleinEcranButton;
    private FLSettingsButton settingsParallaxeButton;
    private FLSettingsButton settingsTailleButton;
    private FLSettingsButton settingsFacebookButton;
    private FLSettingsButton settingsTwitterButton;
    private FLSettingsButton settingsGoogleButton;
    private FLSettingsButton settingsYoutubeButton;
    private FLSettingsButton settingsWebsiteButton;
    /**
     * Each separator follows the visibility of its social button in reloadDatas, so an empty link
     * string removes both the row and its divider.
     */
    private View settingsFacebookSeparator;
    private View settingsTwitterSeparator;
    private View settingsGoogleSeparator;
    private View settingsYoutubeSeparator;

    /**
     * Visible only when the demo_video_url resource is exactly "1"; the click opens
     * webPageAction(0).
     */
    private FLSettingsButton settingsDemoVideoButton;
    private View settingsDemoVideoSeparator;

    /**
     * Left empty on purpose, because the framework recreates fragments through a public
     * no-argument constructor.
     */
    public FLSettingsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an FLMainActivity; any other activity makes this cast throw, and every
        // later call relies on methods of that class.
        this.activity = (FLMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout with no parent, so construct can look up rows through getView only
        // after this returns.
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point the view exists and the activity is attached, so findViewById and activity
        // calls below can run.
        super.onActivityCreated(savedInstanceState);
        // Order matters: construct assigns the button fields that reloadDatas dereferences, so
        // swapping the last two calls would fail on null fields.
        initNavbar();
        construct();
        reloadDatas();
    }

    /**
     * Public so the activity can set up the navigation bar again, for example when this fragment
     * comes back to the front.
     */
    public void initNavbar() {
        // Configure left/right buttons
        activity.setBackButtonHidden(false, true);
        // This screen has no right-hand action and no share button, so both are hidden before the
        // back button listener is replaced.
        activity.setRightButtonHidden(true);
        activity.setShareHidden(true);
        // Replaces any listener an earlier screen left on the shared back button, so a tap always
        // leaves this fragment.
        activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the back button before popping, so the screen underneath starts with it
                // hidden unless it shows it again.
                activity.setBackButtonHidden(true, true);
                activity.back(true);
            }
        });
    }

    /**
     * Runs once per created view: it binds each row to its icon, label and type, attaches
     * listeners, and writes the version line. It does not set visibility or switch states, which
     * reloadDatas does.
     */
    private void construct() {
        // Init
        TextView settingsLiveReporterTextView = (TextView) getView().findViewById(R.id.settingsLiveReporterTextView);
        // Uppercases with a fixed French locale, so the heading is the same whatever the device
        // language is.
        settingsLiveReporterTextView.setText(getResources().getString(R.string.live_reporter).toUpperCase(Locale.FRANCE));

        settingsInscriptionButton = (FLSettingsButton) getView().findViewById(R.id.settingsInscriptionButton);
        settingsInscriptionButton.init(activity, R.drawable.picto_inscription, getResources().getString(R.string.m_inscrire), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsConnexionButton = (FLSettingsButton) getView().findViewById(R.id.settingsConnexionButton);
        settingsConnexionButton.init(activity, R.drawable.picto_connexion, getResources().getString(R.string.me_connecter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsEditButton = (FLSettingsButton) getView().findViewById(R.id.settingsEditButton);
        settingsEditButton.init(activity, R.drawable.picto_profil, getResources().getString(R.string.modifier_profil), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsPasswordButton = (FLSettingsButton) getView().findViewById(R.id.settingsPasswordButton);
        settingsPasswordButton.init(activity, R.drawable.picto_password_edit, getResources().getString(R.string.modifier_password), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsDeconnexionSeparator = getView().findViewById(R.id.settingsDeconnexionSeparator);

        settingsDeconnexionButton = (FLSettingsButton) getView().findViewById(R.id.settingsDeconnexionButton);
        settingsDeconnexionButton.init(activity, R.drawable.picto_deconnexion, getResources().getString(R.string.deconnexion), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsPushButton = (FLSettingsButton) getView().findViewById(R.id.settingsPushButton);
        // TypeSwitch rows report changes through switchAction, and their starting state comes from
        // FLSettingsManager in reloadDatas.
        settingsPushButton.init(activity, R.drawable.picto_notification, getResources().getString(R.string.push_actualites), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        // Kept local because its visibility never changes; only its click listener needs it.
        FLSettingsButton settingsNewsletterButton = (FLSettingsButton) getView().findViewById(R.id.settingsNewsletterButton);
        settingsNewsletterButton.init(activity, R.drawable.picto_newsletter, getResources().getString(R.string.s_abonner_newsletter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsLectureAutoButton = (FLSettingsButton) getView().findViewById(R.id.settingsLectureAutoButton);
        settingsLectureAutoButton.init(activity, R.drawable.picto_video, getResources().getString(R.string.lecture_auto_video), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        settingsPleinEcranButton = (FLSettingsButton) getView().findViewById(R.id.settingsPleinEcranButton);
        settingsPleinEcranButton.init(activity, R.drawable.picto_fullscreen, getResources().getString(R.string.articles_plein_ecran), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        settingsParallaxeButton = (FLSettingsButton) getView().findViewById(R.id.settingsParallaxeButton);
        settingsParallaxeButton.init(activity, R.drawable.picto_animation, getResources().getString(R.string.effet_paralaxe_image), FLSettingsButton.FLSettingButtonType.TypeSwitch);

        settingsTailleButton = (FLSettingsButton) getView().findViewById(R.id.settingsTailleButton);
        settingsTailleButton.init(activity, R.drawable.picto_text_size, getResources().getString(R.string.taille_texte), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsFacebookButton = (FLSettingsButton) getView().findViewById(R.id.settingsFacebookButton);
        settingsFacebookButton.init(activity, R.drawable.picto_facebook, getResources().getString(R.string.page_fan_facebook), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsTwitterButton = (FLSettingsButton) getView().findViewById(R.id.settingsTwitterButton);
        settingsTwitterButton.init(activity, R.drawable.picto_twitter, getResources().getString(R.string.nous_suivre_twitter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsGoogleButton = (FLSettingsButton) getView().findViewById(R.id.settingsGoogleButton);
        settingsGoogleButton.init(activity, R.drawable.picto_google, getResources().getString(R.string.page_fan_google), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsYoutubeButton = (FLSettingsButton) getView().findViewById(R.id.settingsYoutubeButton);
        settingsYoutubeButton.init(activity, R.drawable.picto_youtube, getResources().getString(R.string.notre_chaine_youtube), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsWebsiteButton = (FLSettingsButton) getView().findViewById(R.id.settingsWebsiteButton);
        // Uses the app icon as the picture for the website row.
        settingsWebsiteButton.init(activity, R.drawable.icon, getResources().getString(R.string.visiter_notre_site), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsFacebookSeparator = getView().findViewById(R.id.settingsFacebookSeparator);
        settingsTwitterSeparator = getView().findViewById(R.id.settingsTwitterSeparator);
        settingsGoogleSeparator = getView().findViewById(R.id.settingsGoogleSeparator);
        settingsYoutubeSeparator = getView().findViewById(R.id.settingsYoutubeSeparator);

        settingsDemoVideoButton = (FLSettingsButton) getView().findViewById(R.id.settingsDemoVideoButton);
        settingsDemoVideoButton.init(activity, R.drawable.picto_demovideo, getResources().getString(R.string.demo_video), FLSettingsButton.FLSettingButtonType.TypeNormal);

        settingsDemoVideoSeparator = getView().findViewById(R.id.settingsDemoVideoSeparator);

        FLSettingsButton settingsAboutButton = (FLSettingsButton) getView().findViewById(R.id.settingsAboutButton);
        settingsAboutButton.init(activity, R.drawable.picto_about, getResources().getString(R.string.a_propos), FLSettingsButton.FLSettingButtonType.TypeNormal);

        FLSettingsButton settingsCGUButton = (FLSettingsButton) getView().findViewById(R.id.settingsCGUButton);
        settingsCGUButton.init(activity, R.drawable.picto_cgu, getResources().getString(R.string.cgu_live_reporter), FLSettingsButton.FLSettingButtonType.TypeNormal);

        FLSettingsButton settingsAssistanceButton = (FLSettingsButton) getView().findViewById(R.id.settingsAssistanceButton);
        settingsAssistanceButton.init(activity, R.drawable.picto_assistance, getResources().getString(R.string.assistance_technique), FLSettingsButton.FLSettingButtonType.TypeNormal);

        FLSettingsButton settingsSourceButton = (FLSettingsButton) getView().findViewById(R.id.settingsSourceButton);
        settingsSourceButton.init(activity, R.drawable.picto_suggestion, getResources().getString(R.string.suggerer_source), FLSettingsButton.FLSettingButtonType.TypeNormal);

        // Actions
        settingsInscriptionButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                inscriptionAction();
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsEditButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                editAction();
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsConnexionButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                connectAction();
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsDeconnexionButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                disconnectAction();
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsPasswordButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                passwordAction();
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsFacebookButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                // Opens the URL stored in the string resource itself, the same string reloadDatas
                // checks to decide whether this row is shown.
                FLUtils.webAction(activity, getResources().getString(R.string.fan_page));
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsTwitterButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                FLUtils.webAction(activity, getResources().getString(R.string.twitter));
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsGoogleButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                FLUtils.webAction(activity, getResources().getString(R.string.google_plus));
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsYoutubeButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                FLUtils.webAction(activity, getResources().getString(R.string.youtube));
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsWebsiteButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                FLUtils.webAction(activity, getResources().getString(R.string.website));
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });

        // Each web page row passes a fixed tag, and webPageAction maps that tag to a URL, tracking
        // and query parameters; the tags must match the cases there.
        settingsDemoVideoButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                webPageAction(0);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsAboutButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                webPageAction(1);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsCGUButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                webPageAction(2);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsAssistanceButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                webPageAction(3);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsSourceButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                webPageAction(4);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });

        // Switch rows act only in switchAction and write the new value straight to
        // FLSettingsManager; reloadDatas reads the same value back to set the switch.
        settingsPushButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
                FLSettingsManager.setPushNotification(activity, value);
            }
        });
        // Although listed with the switches, the newsletter row is a normal row that opens a web
        // page through tag 5.
        settingsNewsletterButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                webPageAction(5);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });
        settingsLectureAutoButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
                FLSettingsManager.setVideoAutoplay(activity, value);
            }
        });
        settingsPleinEcranButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
                FLSettingsManager.setFullscreenReading(activity, value);
            }
        });
        settingsParallaxeButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
                FLSettingsManager.setImageAnimation(activity, value);
            }
        });
        // Opens FLTextsizeFragment on top of this screen instead of changing a value here.
        settingsTailleButton.setSettingsListener(new FLSettingsButton.FLSettingsButtonListener() {
            @Override
            public void clickAction(FLSettingsButton view) {
                FLTextsizeFragment fragment = new FLTextsizeFragment();
                activity.pushFragment(fragment, true);
            }

            @Override
            public void switchAction(FLSettingsButton view, boolean value) {
            }
        });

        // Version
        String versionValue = "1.0";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionValue = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("FLSettingsFragment", "Enable to read version name : " + e.getMessage());
        }

        TextView settingsVersionTextView = (TextView) getView().findViewById(R.id.settingsVersionTextView);
        // Fills the two placeholders in the reseau_app template; for example, a template "@app
        // @version" with versionName 2.3 becomes the app name, a space, then 2.3.
        String version = getResources().getString(R.string.reseau_app);
        version = version.replace("@app", getResources().getString(R.string.app_name));
        version = version.replace("@version", versionValue);
        settingsVersionTextView.setText(version);
    }

    /**
     * Public so other screens can refresh this one, and also called after logout. It derives row
     * visibility from preferences and string resources, then syncs each switch with the stored
     * setting. It needs construct to have run first.
     */
    public void reloadDatas() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // An empty or missing "email" means logged out; this is the only key that decides which
        // account rows show.
        String email = mPrefs.getString("email", "");
        String image = mPrefs.getString("image", "");

        // Logged in: sign-up and sign-in rows give way to edit profile, password and disconnect
        // rows.
        if (email != null && email.length() != 0) {
            settingsInscriptionButton.setVisibility(View.GONE);
            settingsConnexionButton.setVisibility(View.GONE);

            settingsEditButton.setVisibility(View.VISIBLE);
            settingsPasswordButton.setVisibility(View.VISIBLE);
            settingsDeconnexionButton.setVisibility(View.VISIBLE);
            settingsDeconnexionSeparator.setVisibility(View.VISIBLE);

            // Only a non-empty stored image URL replaces the edit row's picture; otherwise the
            // default profile icon set in construct stays.
            if (image.length() > 0) {
                settingsEditButton.updateWithUrl(image);
            }
        } else {
            settingsInscriptionButton.setVisibility(View.VISIBLE);
            settingsConnexionButton.setVisibility(View.VISIBLE);

            settingsEditButton.setVisibility(View.GONE);
            settingsPasswordButton.setVisibility(View.GONE);
            settingsDeconnexionButton.setVisibility(View.GONE);
            settingsDeconnexionSeparator.setVisibility(View.GONE);
        }

        // These are the same resources the click handlers open, so an empty string both hides a
        // row and means there is no link to open.
        String facebook = getResources().getString(R.string.fan_page);
        String twitter = getResources().getString(R.string.twitter);
        String googlePlus = getResources().getString(R.string.google_plus);
        String youtube = getResources().getString(R.string.youtube);
        String website = getResources().getString(R.string.website);
        String demoVideo =  getResources().getString(R.string.demo_video_url);

        settingsFacebookButton.setVisibility(facebook.length() > 0 ? View.VISIBLE : View.GONE);
        settingsFacebookSeparator.setVisibility(facebook.length() > 0 ? View.VISIBLE : View.GONE);

        settingsTwitterButton.setVisibility(twitter.length() > 0 ? View.VISIBLE : View.GONE);
        settingsTwitterSeparator.setVisibility(twitter.length() > 0 ? View.VISIBLE : View.GONE);

        settingsGoogleButton.setVisibility(googlePlus.length() > 0 ? View.VISIBLE : View.GONE);
        settingsGoogleSeparator.setVisibility(googlePlus.length() > 0 ? View.VISIBLE : View.GONE);

        settingsYoutubeButton.setVisibility(youtube.length() > 0 ? View.VISIBLE : View.GONE);
        settingsYoutubeSeparator.setVisibility(youtube.length() > 0 ? View.VISIBLE : View.GONE);

        // The website row has no separator field, so only the button is toggled.
        settingsWebsiteButton.setVisibility(website.length() > 0 ? View.VISIBLE : View.GONE);

        // Demo video
        settingsDemoVideoButton.setVisibility(demoVideo.contentEquals("1") ? View.VISIBLE : View.GONE);
        settingsDemoVideoSeparator.setVisibility(demoVideo.contentEquals("1") ? View.VISIBLE : View.GONE);


        // Sets each switch from the stored value, so changes saved by switchAction are shown again
        // when the screen is rebuilt.
        settingsPushButton.updateStatus(FLSettingsManager.pushNotification(activity));
        settingsLectureAutoButton.updateStatus(FLSettingsManager.videoAutoplay(activity));
        settingsPleinEcranButton.updateStatus(FLSettingsManager.fullscreenReading(activity));
        settingsParallaxeButton.updateStatus(FLSettingsManager.imageAnimation(activity));
    }

    // ---------------------------------------------------
    // Actions
    // ---------------------------------------------------

    private void inscriptionAction() {
        // Gives the sign-up fragment a reference to this fragment before pushing it.
        FLInscriptionFragment fragment = new FLInscriptionFragment();
        fragment.setSettingsFragment(this);
        activity.pushFragment(fragment, true);
    }

    private void editAction() {
        FLProfilEditFragment fragment = new FLProfilEditFragment();
        activity.pushFragment(fragment, true);
    }

    /**
     * Asks for confirmation first, and only the positive button clears the account. After that, a
     * second dialog's OK calls reloadDatas, so the rows switch to the logged-out state only once
     * the user closes it.
     */
    private void disconnectAction() {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.deconnexion))
                .setMessage(getResources().getString(R.string.souhaitez_vous_deconnexion))
                .setPositiveButton(getResources().getString(R.string.se_deconnecter), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Every account key is set to "" and not removed; reloadDatas treats an
                        // empty "email" the same as a missing one.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("birth", "");
                        e.putString("genre", "");
                        e.putString("image", "");
                        e.putString("nom", "");
                        e.putString("prenom", "");
                        e.putString("pseudo", "");
                        e.putString("email", "");
                        e.putString("RenlaLorPassword", "");
                        // commit writes at once, so the reloadDatas run from the next dialog reads
                        // the cleared values.
                        e.commit();

                        // Clear favorites
                        FLArticleDAO.saveFavorites(activity, new JSONArray());

                        // Close
                        dialog.cancel();

                        // Confirm disconnection
                        new AlertDialog.Builder(activity)
                                .setTitle(getResources().getString(R.string.deconnexion))
                                .setMessage(getResources().getString(R.string.deconnexion_succes))
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        reloadDatas();
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling changes nothing; preferences and favourites stay as they
                        // were.
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Maps tag 0–5 to a URL resource, an optional tracking view and, for some tags, a title and
     * subject. It then builds a query string and pushes FLWebviewFragment. An unknown tag, or an
     * empty URL resource, leaves url empty, and nothing is pushed.
     */
    private void webPageAction(int tag) {
        String url = "";
        String title = "";
        String subject = "";
        switch (tag) {
            // Tags 0, 1 and 3 record the "credits" view, tag 4 records "news_details_photo", and
            // tags 2 and 5 record nothing.
            case 0:
                url = getResources().getString(R.string.k_url_demovideo);
                FLTracking.trackView(activity, "credits");
                break;
            case 1:
                url = getResources().getString(R.string.k_url_about);
                FLTracking.trackView(activity, "credits");
                break;
            case 2:
                url = getResources().getString(R.string.k_url_cgu);
                break;
            case 3:
                url = getResources().getString(R.string.k_url_contact);
                FLTracking.trackView(activity, "credits");
                // Tags 3 and 4 share the contact URL and differ only in title, subject and tracked
                // view.
                title = "Contact";
                subject = "Contact depuis l'application Android";
                break;
            case 4:
                url = getResources().getString(R.string.k_url_contact);
                FLTracking.trackView(activity, "news_details_photo");
                title = "Proposition d'une source";
                subject = "Proposition d'une source depuis l'application Android";
                break;
            // Tag 5 sets a title and subject, but they are added to the query only for tags 3 and
            // 4, so they are not sent here.
            case 5:
                url = getResources().getString(R.string.k_url_newsletter);
                title = "Inscription à la newsletter";
                subject = "Inscription à la newsletter depuis l'application Android";
                break;
        }

        if (url.length() != 0) {
            // The language is always "fr". For tag 2 the result is "?os=android&lang=fr&isTheme="
            // plus theme_app plus "&idApp=" plus id_app.
            String postString = "?os=android&lang=";
            postString = postString + "fr";
            postString = postString + "&isTheme=";
            postString = postString + getResources().getString(R.string.theme_app);
            postString = postString + "&idApp=";
            postString = postString + getResources().getString(R.string.id_app);

            // Only contact requests carry user and form fields. For example, tag 3 with pseudo
            // "abc" appends "&pseudo=abc&app=" plus app_name plus "&title=Contact&subject=" plus
            // the contact subject.
            if (tag == 3 || tag == 4) {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String pseudo = mPrefs.getString("pseudo", "");
                // An empty pseudo leaves the parameter out completely instead of sending
                // "pseudo=".
                if (pseudo != null && pseudo.length() > 0) {
                    postString = postString + "&pseudo=";
                    postString = postString + pseudo;
                }

                postString = postString + "&app=";
                postString = postString + getResources().getString(R.string.app_name);

                postString = postString + "&title=";
                postString = postString + title;

                postString = postString + "&subject=";
                postString = postString + subject;
            }

            FLWebviewFragment fragment = new FLWebviewFragment();
            // The query string goes to the web view fragment separately from the URL; the fragment
            // decides how to combine them.
            fragment.setPost(postString);
            fragment.setUrl(url);
            activity.pushFragment(fragment, true);
        }
    }

    /**
     * Opens the sign-in screen on top of this one; unlike sign-up, it does not get a reference to
     * this fragment.
     */
    private void connectAction() {
        FLConnexionFragment fragment = new FLConnexionFragment();
        activity.pushFragment(fragment, true);
    }

    /**
     * Opens the password change screen; the row is visible only while logged in, so it is reached
     * only with a stored email.
     */
    private void passwordAction() {
        FLPasswordFragment fragment = new FLPasswordFragment();
        activity.pushFragment(fragment, true);
    }
}
