/*
 * Drives the app end to end under Robolectric, from launch through the account, profile, settings
 * and live reporter screens, against the stub server that the app and the helpers both reach. Each
 * test starts the main activity through the inherited launch and controller, then moves by tapping
 * settings rows, the nav bar's right title and dialog items. It checks dialog messages, the
 * fragment on top, shared preferences and the server's stored JSON read back through server() and
 * serverUser(). Network replies and fragment transactions arrive asynchronously, so every step
 * waits with runUntil or by idling the main looper. Photo choices are answered as the system
 * would, and a held socket delays server replies so a test can leave a screen before its answer
 * lands.
 */
package galrolor.renlalor.renlalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLConnexionFragment;
import galrolor.renlalor.renlalor.fragments.FLInscriptionFragment;
import galrolor.renlalor.renlalor.fragments.FLLiveReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLPasswordFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilEditFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import galrolor.renlalor.renlalor.fragments.FLTextsizeFragment;
import galrolor.renlalor.renlalor.fragments.FLWebviewFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.utils.FLSettingsManager;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLSettingsButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 to 19: account, profile, settings and live reporter, run from the app's start.
 */
public class FLAccountTest extends FLTestCase {

    /** md5 of "motdepasse" (the server keeps and compares md5 hex). */
    private static final String MOTDEPASSE_MD5 = "b6edd10559b20cb0a3ddaeb15e5267cc";

    /**
     * Walks the connexion screen through format and empty-field checks, an unknown account, a
     * wrong password, a server timeout, a reply that lands after leaving, and success. Each block
     * starts from the screen the previous one left, so their order matters.
     */
    @Test
    public void connexion() throws Exception {
        launch();
        // First launch: the tutorial's last page offers the connexion.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainViewPager);
        // Jumps straight to index 3 without the smooth scroll, so no animation has to finish
        // before the row is looked up.
        pager.setCurrentItem(3, false);
        // The pager may keep several pages as children, each able to hold this id, so visible()
        // picks the copy actually shown.
        runUntil(() -> visible(pager, R.id.tutorielConnexionTextView) != null);
        visible(pager, R.id.tutorielConnexionTextView).performClick();
        runUntil(() -> top() instanceof FLConnexionFragment && top().getView() != null);

        // lecteur@example has no dot in its domain, which emailCheckAndMd5 also shows
        // FLUtils.isValidEmailAddress rejecting.
        assertEquals(s(R.string.email_incorrect), msg(connect("lecteur@example", "secret")));
        // A valid email with an empty password gives the fill-in message instead.
        assertEquals(s(R.string.veuillez_renseigner), msg(connect("lecteur@example.com", "")));
        // Short, "+" and long top-level-domain addresses pass the check and reach the server, which has no such account.
        assertEquals(s(R.string.aucun_profil), msg(connect("jo@example.com", "secret")));
        // A plus sign in the local part and a six-letter ending both get past the check; the
        // aucun_profil reply proves the request reached the server.
        assertEquals(s(R.string.aucun_profil), msg(connect("jean+infos@example.paris", "secret")));

        // Unknown email: the dialog offers the inscription.
        AlertDialog dialog = connect("personne" + System.nanoTime() + "@example.com", "secret");
        // nanoTime gives an address the server cannot know yet, so the reply is the
        // unknown-account one.
        assertEquals(s(R.string.aucun_profil), msg(dialog));
        // The negative button is wired to the inscription offer and replaces the connexion screen
        // with FLInscriptionFragment.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> top() instanceof FLInscriptionFragment);
        // Back returns to a history of one screen, and the settings row reopens connexion for the
        // next case.
        activity.getNavBackButton().performClick();
        runUntil(() -> activity.getHistoryFragment().size() == 1);
        activity.getNavSettingsButton().performClick();
        tapRow(R.id.settingsConnexionButton);

        // Wrong password: the dialog offers the forgotten password page.
        dialog = connect("lecteur@example.com", "faux");
        assertEquals(s(R.string.mot_de_passe_incorrect), msg(dialog));
        // Here the negative button opens a web page whose URL is the forgotten-password resource
        // string.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil(() -> top() instanceof FLWebviewFragment);
        assertEquals(s(R.string.k_url_password), ((FLWebviewFragment) top()).getUrl());
        activity.getNavBackButton().performClick();
        runUntil(() -> top() instanceof FLConnexionFragment);

        // The server does not answer in time: the error shows.
        try (Socket stall = stallServer()) {
            // While the socket holds the server, the login request gets no reply and ends in the
            // generic error; leaving the try block closes the socket and frees the server.
            assertEquals(s(R.string.erreur), msg(connect("lecteur@example.com", "secret")));
        }
        // A failed login must store no email, so the following steps still start logged out.
        assertEquals("", prefs().getString("email", ""));

        // Back while a known account is sent, the screen gone before the answer: the account is
        // kept and the settings stay.
        type(R.id.connexionEmailEditText, "lecteur@example.com");
        type(R.id.connexionPasswordEditText, "secret");
        // Posts the form typed just above, goes back, and only then lets the server answer.
        sendThenLeave();
        // The stored email shows the late reply was still handled although the connexion screen
        // was already detached.
        runUntil(() -> "lecteur@example.com".equals(prefs().getString("email", "")));
        assertTrue(top() instanceof FLSettingsFragment);
        // Reopens the connexion screen for the success case.
        tapRow(R.id.settingsConnexionButton);

        // A known account: prefs filled, welcome, back to the settings, which now show the account rows.
        dialog = connect("lecteur@example.com", "secret");
        // The title joins the welcome string, one space and the account's pseudo, here lecteur.
        assertEquals(s(R.string.bienvenue) + " lecteur", shadowOf(dialog).getTitle().toString());
        assertEquals(s(R.string.connexion_succes), msg(dialog));
        runUntil(() -> top() instanceof FLSettingsFragment);
        assertEquals("lecteur@example.com", prefs().getString("email", ""));
        // The stored password is md5 hex of the typed one; this is the value emailCheckAndMd5
        // asserts for md5 of secret.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", prefs().getString("RenlaLorPassword", ""));
        assertEquals("Martin", prefs().getString("nom", ""));
        assertEquals("1985-07-14", prefs().getString("birth", ""));
        // Login fills the local favourites as well; the lecteur account is expected to bring
        // exactly one.
        assertEquals(1, FLArticleDAO.countFavorites(activity));
        // The row labels now include deconnexion and drop me_connecter, which is how the logged-in
        // state shows on the settings.
        assertTrue(texts(top().getView()).contains(s(R.string.deconnexion)));
        assertTrue(!texts(top().getView()).contains(s(R.string.me_connecter)));
    }

    /**
     * Covers the inscription screen: its privacy link, the local checks, a taken email, a reply
     * that arrives after leaving, a real sign-up, and the screen's removal once the app is in the
     * background.
     */
    @Test
    public void inscription() throws Exception {
        launch();
        activity.getNavSettingsButton().performClick();
        tapRow(R.id.settingsInscriptionButton);
        runUntil(() -> top() instanceof FLInscriptionFragment && top().getView() != null);

        // The privacy link opens the CGU page.
        top().getView().findViewById(R.id.inscriptionPrivacyTextView).performClick();
        runUntil(() -> top() instanceof FLWebviewFragment);
        assertEquals(s(R.string.k_url_cgu), ((FLWebviewFragment) top()).getUrl());
        activity.getNavBackButton().performClick();
        runUntil(() -> top() instanceof FLInscriptionFragment);

        // The local checks come in order: email format first, then each empty field.
        assertEquals(s(R.string.email_incorrect), msg(signUp("nouveau@example", "nouveau", "motdepasse")));
        assertEquals(s(R.string.veuillez_renseigner), msg(signUp("nouveau@example.com", "", "motdepasse")));
        assertEquals(s(R.string.veuillez_renseigner), msg(signUp("nouveau@example.com", "nouveau", "")));
        AlertDialog dialog = signUp("lecteur@example.com", "nouveau", "motdepasse");
        assertEquals(s(R.string.inscription_impossible), shadowOf(dialog).getTitle().toString());
        assertEquals(s(R.string.email_exist), msg(dialog));

        // Back while the same sign-up is sent, the screen gone before the answer: its message shows
        // over the settings.
        sendThenLeave();
        // The fields still hold the taken email, so the late reply is the same refusal; requiring
        // a dialog other than the earlier one proves it was shown anew after leaving.
        runUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(s(R.string.email_exist), msg((AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue(top() instanceof FLSettingsFragment);
        // Reopens inscription for the successful sign-up.
        tapRow(R.id.settingsInscriptionButton);

        // A pseudo with a space arrives whole.
        String email = "nouveau" + System.nanoTime() + "@example.com";
        // register waits for no dialog, only for the profile screen that follows a successful
        // inscription.
        register(email, "Petit Lapin", "motdepasse");
        // serverUser reads the account as the server stored it, so the pseudo and password are
        // checked at the far end, not only in the app's fields.
        JSONObject user = serverUser(email);
        assertEquals("Petit Lapin", user.getString("pseudo"));
        // The password travels and is kept as md5 hex, the same string the prefs hold.
        assertEquals(MOTDEPASSE_MD5, user.getString("pwd"));
        assertEquals(email, prefs().getString("email", ""));
        assertEquals(MOTDEPASSE_MD5, prefs().getString("RenlaLorPassword", ""));

        // The user leaves the app at once: the sign-up screen is still dropped a second later.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getHistoryFragment().stream().noneMatch(f -> f instanceof FLInscriptionFragment));
    }

    /**
     * Fills a new account's profile: picture from gallery and camera, names, gender and birth
     * date, then saves and checks server and prefs, and finally a profile save whose reply arrives
     * after leaving.
     */
    @Test
    public void profil() throws Exception {
        launch();
        // Without this feature the photo dialog offers a single item, as liveReporter shows, and
        // item 0 below would not be the camera.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.getNavSettingsButton().performClick();
        tapRow(R.id.settingsInscriptionButton);
        String email = "profil" + System.nanoTime() + "@example.com";
        register(email, "profil", "motdepasse");
        View view = top().getView();
        ImageView picture = (ImageView) view.findViewById(R.id.profilPictureButton);

        // Gallery: a portrait photo is cropped to its centre square.
        File file = new File(activity.getCacheDir(), "gallery.jpg");
        // The expected 300x300 result is smaller than this image's 400-pixel short side, so the
        // app both crops to the centre square and scales it down.
        photo(file, 400, 600, ExifInterface.ORIENTATION_NORMAL);
        // Item 1 is the gallery, answered with this file's uri.
        pick(picture, 1, Uri.fromFile(file));
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());

        // Camera: a small landscape photo taken sideways (EXIF 90) is turned upright.
        pick(picture, 0, null);
        bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());

        type(R.id.profilPrenomEditText, "Paul");
        type(R.id.profilNomEditText, "Durand");
        // Item 1 of the gender list is homme, which the server later stores as H.
        shadowOf(dialogAfter(() -> view.findViewById(R.id.profilGenreTextView).performClick())).clickOnItem(1);
        assertEquals(s(R.string.homme), ((TextView) view.findViewById(R.id.profilGenreTextView)).getText().toString());
        DatePickerDialog date = (DatePickerDialog) dialogAfter(() -> view.findViewById(R.id.profilDateTextView).performClick());
        // updateDate takes a zero-based month, so month 2 and day 5 come back below as 03 and 05
        // in the birth field.
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's callback write the date text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) view.findViewById(R.id.profilDateTextView)).getText().toString().contains("1990"));

        // Facebook: the stand-in never opens a session; nothing changes.
        tapRow(R.id.profilFacebookButton);
        // Fields set earlier are unchanged after this row's tap, so it leaves the form as it was.
        assertEquals("Paul", ((EditText) view.findViewById(R.id.profilPrenomEditText)).getText().toString());
        assertEquals(s(R.string.homme), ((TextView) view.findViewById(R.id.profilGenreTextView)).getText().toString());

        // Saving sends the whole profile; the checks below read it back from the server.
        AlertDialog dialog = validate();
        assertEquals(s(R.string.modification_succes), msg(dialog));
        JSONObject user = serverUser(email);
        assertEquals("Paul", user.getString("prenom"));
        assertEquals("Durand", user.getString("nom"));
        assertEquals("H", user.getString("genre"));
        assertEquals("1990-03-05", user.getString("birth"));
        // The picture is uploaded and the server gives back an uploads URL, which the app copies
        // into its prefs.
        assertTrue(user.getString("image").startsWith("http://admin.news-provider.example/uploads/"));
        assertEquals(user.getString("image"), prefs().getString("image", ""));
        assertEquals("1990-03-05", prefs().getString("birth", ""));
        assertEquals("H", prefs().getString("genre", ""));
        runUntil(() -> top() instanceof FLSettingsFragment);

        // Signed out, a new account: back while its profile is sent, the screen gone before the
        // answer: the profile is kept and the settings stay.
        tapRow(R.id.settingsDeconnexionButton);
        // The first dialog is the logout confirmation, whose positive button brings the success
        // dialog; its neutral button closes that.
        dialogAfter(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        tapRow(R.id.settingsInscriptionButton);
        // A fresh address, so the profile screen follows again.
        register("profil" + System.nanoTime() + "@example.com", "profil", "motdepasse");
        type(R.id.profilPrenomEditText, "Luc");
        sendThenLeave();
        // The prénom typed before leaving is stored although the profile screen was gone when the
        // reply came.
        runUntil(() -> "Luc".equals(prefs().getString("prenom", "")));
        assertTrue(top() instanceof FLSettingsFragment);
    }

    /**
     * Starts logged in through prefs written before launch, then edits the profile, changes the
     * password and logs out, each change checked on the server and in prefs.
     */
    @Test
    public void profilEditPasswordLogout() throws Exception {
        // Logged in from an earlier session, following editor 1: the start's sync stores the favourite.
        String email = account("edit");
        // Following editor 1 is recorded on the server before launch, so only the start's sync can
        // bring it into the local news.
        call("favoriteadd?author=1", email, MOTDEPASSE_MD5);
        // Committed before launch so the activity reads a logged-in account on its first start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", email).putString("RenlaLorPassword", MOTDEPASSE_MD5).putString("pseudo", "edit").commit();
        launch();
        // Waits for the startup sync to mark editor 1 as followed in the stored news.
        runUntil(() -> followed(1));
        activity.getNavSettingsButton().performClick();

        // Profile edit: pseudo and email required, another account's email refused, then saved.
        tapRow(R.id.settingsEditButton);
        runUntil(() -> top() instanceof FLProfilEditFragment && top().getView() != null);
        assertEquals("edit", ((EditText) top().getView().findViewById(R.id.profilEditPseudoEditText)).getText().toString());
        // An empty pseudo gives the email-and-pseudo-required message.
        type(R.id.profilEditPseudoEditText, "");
        assertEquals(s(R.string.email_pseudo_obligatoires), msg(validate()));
        // An unencoded ampersand would split a query parameter; the server's copy of the pseudo
        // shows it arrived whole.
        type(R.id.profilEditPseudoEditText, "Lapins&Co");
        // An email owned by another account is refused with email_exist.
        type(R.id.profilEditEmailEditText, "lecteur@example.com");
        assertEquals(s(R.string.email_exist), msg(validate()));
        String newEmail = "edite" + System.nanoTime() + "@example.com";
        type(R.id.profilEditEmailEditText, newEmail);
        assertEquals(s(R.string.modification_succes), msg(validate()));
        runUntil(() -> top() instanceof FLSettingsFragment);
        assertEquals("Lapins&Co", serverUser(newEmail).getString("pseudo"));
        assertEquals(newEmail, prefs().getString("email", ""));
        assertEquals("Lapins&Co", prefs().getString("pseudo", ""));

        // Back while another change is sent, the screen gone before the answer: the change is kept
        // and the settings stay.
        tapRow(R.id.settingsEditButton);
        // Paul is a value the server has not seen for this account yet, so its arrival in prefs
        // marks the late reply.
        type(R.id.profilEditPrenomEditText, "Paul");
        sendThenLeave();
        runUntil(() -> "Paul".equals(prefs().getString("prenom", "")));
        assertTrue(top() instanceof FLSettingsFragment);

        // Password change.
        tapRow(R.id.settingsPasswordButton);
        runUntil(() -> top() instanceof FLPasswordFragment && top().getView() != null);
        // The current password is motdepasse, set by account(); the new one and its confirmation
        // match.
        assertEquals(s(R.string.modification_succes), msg(changePassword("motdepasse", "nouveau1", "nouveau1")));
        runUntil(() -> top() instanceof FLSettingsFragment);
        // The server holds the md5 of the new password under the edited email.
        assertEquals(FLUtils.md5("nouveau1"), serverUser(newEmail).getString("pwd"));

        // Logout: the account is cleared and the settings offer connexion and inscription again.
        tapRow(R.id.settingsDeconnexionButton);
        // Positive confirms logout, and the dialog that follows carries the success message.
        AlertDialog dialog = dialogAfter(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(s(R.string.deconnexion_succes), msg(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the settings rebuild their rows after the neutral button closes the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("email", ""));
        assertEquals("", prefs().getString("RenlaLorPassword", ""));
        List<String> texts = texts(top().getView());
        assertTrue(texts.contains(s(R.string.me_connecter)) && texts.contains(s(R.string.m_inscrire)));
        assertTrue(!texts.contains(s(R.string.deconnexion)));
        // Logging out also clears the followed flag of editor 1 in the stored news.
        assertTrue(!followed(1));

        // The new password works for the next login.
        tapRow(R.id.settingsConnexionButton);
        // The old password now fails and the new one succeeds, so the change reached the login
        // check.
        assertEquals(s(R.string.mot_de_passe_incorrect), msg(connect(newEmail, "motdepasse")));
        assertEquals(s(R.string.connexion_succes), msg(connect(newEmail, "nouveau1")));
    }

    /**
     * Goes through the settings: the switches, the web pages and their post strings, links opened
     * in the in-app browser, the text size, and how switches and push state survive restarts.
     */
    @Test
    public void settings() throws Exception {
        launch();
        // ANDROID_ID is read before any restart so device() can find this device in the server's
        // list.
        String udid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        activity.getNavSettingsButton().performClick();
        runUntil(() -> top() instanceof FLSettingsFragment && top().getView() != null);
        assertTrue(texts(top().getView()).contains("Renlalor version 1.0.0"));

        // The four switches, all on at first, turned off.
        int[] switches = {R.id.settingsPushButton, R.id.settingsLectureAutoButton, R.id.settingsPleinEcranButton, R.id.settingsParallaxeButton};
        // All four start checked; one click each turns them off.
        for (int id : switches) {
            // Each row is an FLSettingsButton with a Switch under a shared id, so the row is found
            // first and the switch inside it.
            Switch button = (Switch) top().getView().findViewById(id).findViewById(R.id.settingsButtonSwitch);
            assertTrue(button.isChecked());
            button.performClick();
        }
        // FLSettingsManager reads the stored values, so these prove the clicks were saved, not
        // only drawn.
        assertTrue(!FLSettingsManager.pushNotification(activity) && !FLSettingsManager.videoAutoplay(activity));
        assertTrue(!FLSettingsManager.fullscreenReading(activity) && !FLSettingsManager.imageAnimation(activity));

        // The pages open with the post data.
        String post = "?os=android&lang=fr&isTheme=1&idApp=1";
        // The contact pages add app, title and subject to the common post string, compared with
        // their raw spaces and apostrophes.
        String contact = post + "&app=Renlalor&title=";
        // Each entry is a row id, the resource id of the expected URL, and the expected post
        // string.
        Object[][] pages = {
                {R.id.settingsAboutButton, R.string.k_url_about, post},
                {R.id.settingsCGUButton, R.string.k_url_cgu, post},
                {R.id.settingsAssistanceButton, R.string.k_url_contact, contact + "Contact&subject=Contact depuis l'application Android"},
                {R.id.settingsSourceButton, R.string.k_url_contact, contact + "Proposition d'une source&subject=Proposition d'une source depuis l'application Android"},
                {R.id.settingsNewsletterButton, R.string.k_url_newsletter, post},
                {R.id.settingsDemoVideoButton, R.string.k_url_demovideo, post}};
        for (Object[] page : pages) {
            tapRow((Integer) page[0]);
            runUntil(() -> top() instanceof FLWebviewFragment);
            assertEquals(s((Integer) page[1]), ((FLWebviewFragment) top()).getUrl());
            assertEquals(page[2], ((FLWebviewFragment) top()).getPost());
            activity.getNavBackButton().performClick();
            runUntil(() -> top() instanceof FLSettingsFragment);
        }

        // A secure link tapped in a page opens in the in-app browser, as a plain one does.
        tapRow(R.id.settingsAboutButton);
        runUntil(() -> top() instanceof FLWebviewFragment && top().getView() != null);
        WebView page = (WebView) top().getView().findViewById(R.id.webView);
        // The site URL with https in place of http is handed to the page's WebViewClient as if
        // tapped.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, s(R.string.website).replace("http:", "https:"));
        // The in-app browser is added to the popup layout, so a child there means it opened.
        runUntil(() -> activity.getMainPopupLayout().getChildCount() > 0);
        assertEquals(s(R.string.website).replace("http:", "https:"), shadowOf((WebView) activity.getMainPopupLayout().findViewById(R.id.browserWebView)).getLastLoadedUrl());
        // Back closes the popup browser first; the page stays underneath.
        activity.onBackPressed();
        runUntil(() -> activity.getMainPopupLayout().getChildCount() == 0);
        activity.getNavBackButton().performClick();
        runUntil(() -> top() instanceof FLSettingsFragment);

        // Social links open the in-app browser.
        int[][] links = {{R.id.settingsFacebookButton, R.string.fan_page}, {R.id.settingsTwitterButton, R.string.twitter},
                {R.id.settingsGoogleButton, R.string.google_plus}, {R.id.settingsYoutubeButton, R.string.youtube}, {R.id.settingsWebsiteButton, R.string.website}};
        for (int[] link : links) {
            tapRow(link[0]);
            runUntil(() -> activity.getMainPopupLayout().getChildCount() > 0);
            WebView browser = (WebView) activity.getMainPopupLayout().findViewById(R.id.browserWebView);
            assertEquals(s(link[1]), shadowOf(browser).getLastLoadedUrl());
            // Opens a real connection to each social URL and expects 200, so this step needs
            // network access.
            assertEquals(200, ((HttpURLConnection) new URL(s(link[1])).openConnection()).getResponseCode());
            activity.onBackPressed();
            runUntil(() -> activity.getMainPopupLayout().getChildCount() == 0);
        }

        // Text size: the slider's end stores the percentage.
        tapRow(R.id.settingsTailleButton);
        runUntil(() -> top() instanceof FLTextsizeFragment && top().getView() != null);
        SeekBar seekBar = (SeekBar) top().getView().findViewById(R.id.textSizeSeekbar);
        // Progress counts from FLUtils.sizeMin, so 130 percent is set as 130 minus that minimum.
        seekBar.setProgress(130 - FLUtils.sizeMin);
        // setProgress alone ends no touch, so the listener's stop callback is called directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(130, prefs().getInt("text_size", 100));

        // Restart: the switches keep their state and the push state reaches the server.
        controller.pause().stop().destroy();
        launch();
        // With push off, the start reports this device, and the server marks it uninstalled.
        runUntil(() -> "uninstalled".equals(device(udid)));
        activity.getNavSettingsButton().performClick();
        runUntil(() -> top() instanceof FLSettingsFragment && top().getView() != null);
        for (int id : switches) {
            assertTrue(!((Switch) top().getView().findViewById(id).findViewById(R.id.settingsButtonSwitch)).isChecked());
        }
        // Push on again: the next start registers it active.
        top().getView().findViewById(R.id.settingsPushButton).findViewById(R.id.settingsButtonSwitch).performClick();
        // Push was switched back on just above; the next start must register the device active.
        controller.pause().stop().destroy();
        launch();
        runUntil(() -> "active".equals(device(udid)));

        // An article then uses the text size.
        ListView list = ((ListFragment) top()).getListView();
        // The list may hold items that are not FLNews, so the loop below finds the first article.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof FLNews)) {
            position++;
        }
        // Opening an article loads its HTML into the scroll view's WebView, whose data is checked
        // next.
        list.performItemClick(null, position, 0);
        runUntil(() -> activity.getArticleNewsScrollView() != null && shadowOf((WebView) activity.getArticleNewsScrollView().findViewById(R.id.newsScrollViewWebView)).getLastLoadDataWithBaseURL() != null);
        // With text_size 130, 16 * 130 / 100 is 20.8, and the expected 20px shows the fraction is
        // dropped.
        String html = shadowOf((WebView) activity.getArticleNewsScrollView().findViewById(R.id.newsScrollViewWebView)).getLastLoadDataWithBaseURL().data;
        // The body's size is 16px * text_size / 100.
        assertTrue(html.contains("font-family:HelveticaNeue;font-size:20px;"));
    }

    /**
     * Posts a live report: logged out, the reporter screen leads to connexion; logged in, the
     * photo dialog depends on the camera feature, and the report with its position reaches the
     * server; a second report's reply lands after leaving.
     */
    @Test
    public void liveReporter() throws Exception {
        // An account with a 64x48 avatar on the server.
        String email = account("reporter");
        // A 64-pixel width, unlike the 200-pixel photo, lets the wait below tell that the avatar
        // came from the server.
        Bitmap avatar = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Base64 text may contain plus, slash and equals signs, so it is URL-encoded before going
        // into the query.
        call("usermodify?nom=&prenom=&image=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8"), email, MOTDEPASSE_MD5);
        launch();

        // Logged out, the reporter button shows the reporter screen, whose connexion comes back to the timeline.
        activity.getNavReporterButton().performClick();
        runUntil(() -> top() instanceof FLReporterFragment && top().getView() != null);
        // The reporter screen reuses the tutorial's connexion text view id.
        top().getView().findViewById(R.id.tutorielConnexionTextView).performClick();
        runUntil(() -> top() instanceof FLConnexionFragment && top().getView() != null);
        assertEquals(s(R.string.connexion_succes), msg(connect(email, "motdepasse")));
        // A history of one means the app returned to the timeline after login.
        runUntil(() -> activity.getHistoryFragment().size() == 1);

        // Logged in: gallery only without a camera, camera and gallery with one.
        AlertDialog dialog = dialogAfter(() -> activity.getNavReporterButton().performClick());
        // Without the camera feature the dialog holds a single item.
        assertEquals(1, shadowOf(dialog).getItems().length);
        dialog.dismiss();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        File file = new File(activity.getCacheDir(), "report.jpg");
        photo(file, 200, 100, ExifInterface.ORIENTATION_NORMAL);
        dialog = dialogAfter(() -> activity.getNavReporterButton().performClick());
        // With the feature the camera item comes first, so the gallery is item 1.
        assertEquals(s(R.string.prendre_nouvelle_photo), shadowOf(dialog).getItems()[0].toString());
        pick(dialog, 1, Uri.fromFile(file));
        runUntil(() -> top() instanceof FLLiveReporterFragment && top().getView() != null);

        // The report screen: the photo, the user's avatar, pseudo and email.
        View view = top().getView();
        // The chosen photo keeps its 200-pixel width here, unlike the square crop of the profile
        // picture.
        assertEquals(200, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.liveReporterPhotoImageView)).getDrawable()).getBitmap().getWidth());
        ImageView avatarView = (ImageView) view.findViewById(R.id.liveReporterAvatarImageView);
        // The avatar loads from the server in the background, hence the wait.
        runUntil(() -> avatarView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatarView.getDrawable()).getBitmap().getWidth() == 64);
        assertEquals("reporter", ((TextView) view.findViewById(R.id.liveReporterPseudoTextView)).getText().toString());
        assertEquals(email, ((TextView) view.findViewById(R.id.liveReporterEmailTextView)).getText().toString());

        // An empty form gives the fill-in message; after only the title is typed the description
        // is still empty, so the message repeats.
        assertEquals(s(R.string.veuillez_renseigner), msg(validate()));
        type(R.id.liveReporterTitleEditText, "Inondation rue Stanislas");
        assertEquals(s(R.string.veuillez_renseigner), msg(validate()));
        type(R.id.liveReporterDescriptionEditText, "Circulation coupée entre la gare & le pont");

        // GPS on: the device's position goes with the report.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.6937);
        location.setLongitude(6.1834);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The locate row's switch turns location on, which reads the last known GPS fix set above.
        view.findViewById(R.id.liveReporterLocaliserButton).findViewById(R.id.settingsButtonSwitch).performClick();

        assertEquals(s(R.string.articles_succes), msg(validate()));
        runUntil(() -> activity.getHistoryFragment().size() == 1);
        // The newest report is the last one in the server's list.
        JSONArray reports = server().getJSONArray("reports");
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertEquals(email, report.getString("email"));
        assertEquals("Inondation rue Stanislas", report.getString("title"));
        assertEquals("Circulation coupée entre la gare & le pont", report.getString("content"));
        // Coordinates are compared as strings, so they must come through with the same digits as
        // set.
        assertEquals("48.6937", report.getString("latitude"));
        assertEquals("6.1834", report.getString("longitude"));
        assertTrue(report.getString("image").startsWith("http://admin.news-provider.example/uploads/"));

        // Back while another report is sent, the screen gone before the answer: its message shows
        // over the timeline, with no exit prompt.
        pick(dialogAfter(() -> activity.getNavReporterButton().performClick()), 1, Uri.fromFile(file));
        type(R.id.liveReporterTitleEditText, "Pont fermé");
        type(R.id.liveReporterDescriptionEditText, "Travaux");
        // Counting shown dialogs before sending lets the test require exactly one more, the
        // success message.
        int shown = ShadowDialog.getShownDialogs().size();
        sendThenLeave();
        runUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        assertEquals(s(R.string.articles_succes), msg((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, activity.getHistoryFragment().size());
    }

    /** The password screen's checks, in their order: all fields, current password, confirmation, a new one. */
    @Test
    public void passwordChecksInOrder() throws Exception {
        // Logs in through prefs alone, with a new server account whose password is motdepasse.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", account("ordre")).putString("RenlaLorPassword", MOTDEPASSE_MD5).commit();
        launch();
        activity.getNavSettingsButton().performClick();
        tapRow(R.id.settingsPasswordButton);
        runUntil(() -> top() instanceof FLPasswordFragment && top().getView() != null);
        // Each case makes the check under test the first to fail: here the wrong current password
        // goes unreported because the new field is empty.
        assertEquals(s(R.string.veuillez_renseigner), msg(changePassword("faux", "", "autre")));
        // With every field filled, the wrong current password is reported rather than the
        // mismatched confirmation.
        assertEquals(s(R.string.votre_mot_de_passe_incorrect), msg(changePassword("faux", "nouveau1", "autre")));
        // Right current password, but a confirmation that differs.
        assertEquals(s(R.string.votre_nouveau_confirmer_error), msg(changePassword("motdepasse", "motdepasse", "autre")));
        // All three equal: refused because the new password is the current one.
        assertEquals(s(R.string.votre_nouveau_identique_error), msg(changePassword("motdepasse", "motdepasse", "motdepasse")));
        // None of the refusals touched the stored hash.
        assertEquals(MOTDEPASSE_MD5, prefs().getString("RenlaLorPassword", ""));

        // Back while the change is sent, and the screen gone before the answer: the new password
        // is kept and the settings stay.
        type(R.id.passwordNouveauEditText, "nouveau1");
        type(R.id.passwordConfirmerEditText, "nouveau1");
        sendThenLeave();
        String md5 = FLUtils.md5("nouveau1");
        // The new hash in prefs shows the late reply was applied after the password screen had
        // left.
        runUntil(() -> md5.equals(prefs().getString("RenlaLorPassword", "")));
        assertTrue(top() instanceof FLSettingsFragment);
    }

    /** The system ends the app while the camera is open: the photo still reaches the report screen. */
    @Test
    public void reporterCameraAfterTheAppWasEnded() throws Exception {
        // Only the email is stored, enough for the reporter button to show its photo dialog.
        prefs().edit().putString("email", "camera@example.com").commit();
        launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Item 0 is the camera.
        shadowOf(dialogAfter(() -> activity.getNavReporterButton().performClick())).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued and gives its request code and output uri.
        ShadowActivity.IntentForResult camera = shadowOf(activity).peekNextStartedActivityForResult();
        // The photo is written where the camera was told to save it, before the activity ends.
        photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 100, ExifInterface.ORIENTATION_NORMAL);
        Bundle state = new Bundle();
        // destroy after saving state simulates the system ending the app while the camera is open.
        controller.pause().saveInstanceState(state).stop().destroy();
        // A new activity is built from the saved bundle; the controller and activity fields are
        // replaced so helpers such as top() use it.
        controller = Robolectric.buildActivity(FLMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(state);
        activity = controller.get();
        // The result comes with no data intent, so the new activity can only find the photo
        // through what it kept in the bundle.
        activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        runUntil(() -> top() instanceof FLLiveReporterFragment && top().getView() != null);
        assertEquals(200, ((BitmapDrawable) ((ImageView) top().getView().findViewById(R.id.liveReporterPhotoImageView)).getDrawable()).getBitmap().getWidth());
    }

    /** The email check used by connexion and inscription, and the md5 hex the server compares. */
    @Test
    public void emailCheckAndMd5() throws Exception {
        // Accepted: dots and underscores in the local part, a subdomain, digits.
        for (String email : new String[]{"lecteur@example.com", "jean.paul_martin@mail.example.fr", "abc_12@x.org"}) {
            assertTrue(email, FLUtils.isValidEmailAddress(email));
        }
        // Rejected: no dot in the domain, no local part, no @, a space on either side, a
        // one-letter ending, and an empty string.
        for (String email : new String[]{"lecteur@example", "@example.com", "lecteur.example.com", "lec teur@example.com", "lecteur@exa mple.com", "lecteur@example.c", ""}) {
            assertTrue(email, !FLUtils.isValidEmailAddress(email));
        }
        // md5 returns 32 lowercase hex digits.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", FLUtils.md5("secret"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", FLUtils.md5(""));
        assertEquals(MOTDEPASSE_MD5, FLUtils.md5("motdepasse"));
    }

    // ---- helpers ----

    private String s(int id) {
        // Reads through the current activity, which changes when a test relaunches.
        return activity.getString(id);
    }

    private static String msg(AlertDialog dialog) {
        // Reads the message as the shadow recorded it.
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps a settings row of the screen on top. */
    private void tapRow(int id) {
        // Waits for the row to exist, since the screen may still be inflating after navigation.
        runUntil(() -> top().getView() != null && top().getView().findViewById(id) != null);
        ((FLSettingsButton) top().getView().findViewById(id)).findViewById(R.id.settingsButtonParent).performClick();
        // The click goes to the row's settingsButtonParent child rather than the row itself;
        // idling runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible view with this id under the parent, or null. */
    private static View visible(ViewGroup parent, int id) {
        // Searches each direct child on its own and keeps the first match that is shown, so hidden
        // copies of the id elsewhere are skipped.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        // No shown view has the id yet; callers poll with runUntil until one does.
        return null;
    }

    private void type(int id, String text) {
        // Waits for the field, then sets its text without idling.
        runUntil(() -> top().getView() != null && top().getView().findViewById(id) != null);
        ((EditText) top().getView().findViewById(id)).setText(text);
    }

    /** Runs the action and waits for the dialog it shows. */
    private AlertDialog dialogAfter(Runnable action) {
        // Remembers the latest dialog, so one already showing is not mistaken for the new one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Requires both a different dialog and that it is showing.
        runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the navbar's right title (valider / OK / envoyer) and waits for the dialog. */
    private AlertDialog validate() {
        // The right title sends every form in these tests, so the dialog that follows is the
        // reply.
        return dialogAfter(() -> activity.getNavRightTitleTextView().performClick());
    }

    private AlertDialog connect(String email, String password) {
        // Types both fields, then sends; the returned dialog is the app's answer.
        type(R.id.connexionEmailEditText, email);
        type(R.id.connexionPasswordEditText, password);
        return validate();
    }

    private AlertDialog signUp(String email, String pseudo, String password) {
        // Fills email, pseudo and password, then sends and returns the answer dialog.
        type(R.id.inscriptionEmailEditText, email);
        type(R.id.inscriptionPseudoEditText, pseudo);
        type(R.id.inscriptionPasswordEditText, password);
        return validate();
    }

    /** A successful inscription: the profile screen follows. */
    private void register(String email, String pseudo, String password) {
        // Same fields as signUp, but success is shown by the profile screen on top rather than by
        // a dialog.
        type(R.id.inscriptionEmailEditText, email);
        type(R.id.inscriptionPseudoEditText, pseudo);
        type(R.id.inscriptionPasswordEditText, password);
        activity.getNavRightTitleTextView().performClick();
        runUntil(() -> top() instanceof FLProfilFragment && top().getView() != null);
    }

    /** Writes a JPEG of that size with the given EXIF orientation. */
    private static void photo(File file, int width, int height, int orientation) throws Exception {
        // A blank bitmap; only its dimensions and EXIF tag matter to the tests.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag goes into the saved JPEG, so the app must read EXIF to turn the
        // picture.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /**
     * Taps the view, chooses the item of the photo dialog (camera or gallery) and answers the
     * activity started for result as the system would: the gallery with the uri, the camera by
     * writing a sideways 200x100 photo where it was asked to.
     */
    private void pick(View view, int item, Uri gallery) throws Exception {
        // Opens the photo dialog by tapping the view, then answers it through the dialog overload.
        pick(dialogAfter(() -> view.performClick()), item, gallery);
    }

    private void pick(AlertDialog dialog, int item, Uri gallery) throws Exception {
        // The chosen item starts the camera or chooser activity for result; idling lets it start.
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // The most recent started-for-result intent, left in the queue.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent data = null;
        // A null uri means the camera case.
        if (gallery == null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
            // Writes a 200x100 image tagged rotate 90 at the output uri the app supplied.
            photo(new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
        }
        else {
            assertEquals(Intent.ACTION_CHOOSER, started.getAction());
            // The gallery answers with the picked uri as the result's data.
            data = new Intent().setData(gallery);
        }
        // Delivers the result for the intent the activity started, then idles so the picture is
        // decoded and shown.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog changePassword(String actuel, String nouveau, String confirmer) {
        // Fills the current, new and confirmation fields in that order, then sends.
        type(R.id.passwordActuelEditText, actuel);
        type(R.id.passwordNouveauEditText, nouveau);
        type(R.id.passwordConfirmerEditText, confirmer);
        return validate();
    }

    /** Creates an account on the server (password "motdepasse") and gives its email. */
    private static String account(String pseudo) throws Exception {
        // nanoTime in the address gives a new account on each call.
        String email = pseudo + System.nanoTime() + "@example.com";
        // Creation is called without credentials; the password is sent already hashed.
        call("usercreate?app=1&email=" + email + "&pseudo=" + pseudo + "&pwd=" + MOTDEPASSE_MD5, null, null);
        return email;
    }

    /** Calls the server as the given account (test set-up), expecting status 0. */
    private static void call(String service, String email, String md5) throws Exception {
        // Every service sits under the data-provider path of the same host.
        URLConnection connection = new URL("http://admin.news-provider.example/data-provider/" + service).openConnection();
        if (email != null) {
            // Basic authentication over email and md5 hex joined by a colon, encoded as UTF-8 then
            // base64.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":" + md5).getBytes("UTF-8")));
        }
        try (InputStream in = connection.getInputStream()) {
            // The JSON reply must report status 0, otherwise the set-up step fails the test.
            assertEquals(0, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("status"));
        }
    }

    /** Whether the app's stored news show the editor as followed (what the article screen reads). */
    private boolean followed(int editor) {
        // Reads from the local article database, not from the server.
        for (FLNews news : FLArticleDAO.newsWithIdCategory(activity, 0, 1, null, 20, 0)) {
            if (news.getEditor().getIdEditor() == editor) {
                // The first news with that editor decides; later ones are not checked.
                return news.getEditor().isFavorite();
            }
        }
        // No stored news by that editor counts as not followed.
        return false;
    }

    /** The push state the server holds for this device, or null. */
    private static String device(String udid) {
        try {
            // Scans the server's device list for this udid.
            JSONArray devices = server().getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                // String.valueOf turns a null udid into the text null instead of throwing.
                if (devices.getJSONObject(i).optString("udid").equals(String.valueOf(udid))) {
                    // optString gives an empty string when the device has no status field.
                    return devices.getJSONObject(i).optString("status");
                }
            }
        } catch (Exception e) {
            // read while the server writes: try again
        }
        // Null both when no device matches and when the read failed, so runUntil keeps polling.
        return null;
    }

    /** Occupies the stub server with a request whose body never comes, so it answers nothing else until closed. */
    /** Sends the screen's form while the server holds its answer, then leaves with back: the answer comes once the screen is gone. */
    private void sendThenLeave() throws Exception {
        // Keeps the screen so its detachment can be watched after back.
        Fragment screen = top();
        try (Socket stall = stallServer()) {
            // Send and back both happen with the server held, so the request is still waiting when
            // the screen leaves.
            activity.getNavRightTitleTextView().performClick();
            activity.onBackPressed();
            // Only after the fragment has lost its activity does closing the socket let the server
            // answer.
            runUntil(() -> screen.getActivity() == null);
        }
    }

    private static Socket stallServer() throws Exception {
        // Port 80 on localhost is where the stub server listens in these tests.
        Socket socket = new Socket("localhost", 80);
        OutputStream out = socket.getOutputStream();
        // The header promises 100 body bytes that are never written.
        out.write("POST /data-provider/reads HTTP/1.1\r\nHost: localhost\r\nContent-Length: 100\r\n\r\n".getBytes("UTF-8"));
        out.flush();
        // The pause gives the server time to take this request before the app sends its own.
        Thread.sleep(300);
        return socket;
    }
}
