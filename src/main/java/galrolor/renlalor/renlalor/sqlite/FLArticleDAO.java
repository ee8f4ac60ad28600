/*
 * Copies server data into local SQLite tables and reads those tables back as model objects.
 * updateConfig fetches a config payload through FLWebservices and passes each part to a save
 * method. Each save or read method opens a QueriesLibrary, runs its statements between BEGIN and
 * COMMIT, closes the connection and sets FLUtils.baseIsLocked back to false. The read methods map
 * cursor columns by index onto FLCategory, FLNews, FLSponsorise and FLTop3. Readings stored by
 * readNewsWithId are gathered by readings, posted by sendReadings and flagged as sent by
 * updateReadings. Caught errors are logged, and the caller gets an empty list, null or an
 * unchanged table.
 */
package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;
import galrolor.renlalor.renlalor.models.FLTop3;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * Static helpers over the local SQLite store. Every method takes FLUtils.baseIsLocked through
 * FLUtils.lockBase, and clears it at the end. None of them may be called
 * while the same thread already holds the flag, or the wait never ends. updateConfig and
 * sendReadings never set the flag themselves, which is why they can call the other methods one
 * after another.
 */
public class FLArticleDAO {
    /**
     * Fetches the changes since the stored last_update and writes them table by table. Each save
     * call takes and releases the flag on its own, so the tables change one after another and not
     * in one shared transaction. updateConfig holds no flag itself, which is what lets it make
     * these calls in sequence.
     */
    public static void updateConfig(Context context){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        long lastUpdate = mPrefs.getLong("last_update", 0);
        // A stored 0 means no sync has happened yet. It is replaced by -1 and saved before the
        // request, so the first request asks with -1.
        if(lastUpdate == 0){
            lastUpdate = -1;
            editor.putLong("last_update", lastUpdate);
            editor.apply();
        }
        // When config is null nothing is saved and last_update keeps its value, so the next call
        // asks for the same range again.
        JSONObject config = FLWebservices.getConfigWithLastUpdate(context, lastUpdate);
        if(config != null){
            lastUpdate = FLUtils.getLongValueFromJSON(config, "last_update");
            JSONArray categories = FLUtils.getJSONArrayFromJSON(config, "categories");
            // The server sends editors under the key "authors"; saveEditors writes them to the
            // editors table.
            JSONArray editors = FLUtils.getJSONArrayFromJSON(config, "authors");
            JSONArray favorites = FLUtils.getJSONArrayFromJSON(config, "favorites");
            JSONArray widgets = FLUtils.getJSONArrayFromJSON(config, "widgets");
            JSONArray top3 = FLUtils.getJSONArrayFromJSON(config, "top3");
            JSONObject weather = FLUtils.getJSONObjectFromJSON(config, "weather");
            JSONArray articlesSponsorises = FLUtils.getJSONArrayFromJSON(config, "articles_sponsorises");
            JSONArray articlesCategoriesSponsorises = FLUtils.getJSONArrayFromJSON(config, "categories_articles_sponsorises");
            // The new last_update is stored only if the server value is positive and every
            // required array is present; favorites and weather may be missing. A present but empty
            // array passes this check, but the matching save method returns early on length 0.
            // Example: "categories": [] leaves the old categories in place.
            if(lastUpdate > 0 && categories != null && editors != null && widgets != null && top3 != null && articlesSponsorises != null && articlesCategoriesSponsorises != null){
                saveCategories(context, categories);
                saveEditors(context, editors);
                // A missing favorites key leaves the table as it is. An empty array still goes to
                // saveFavorites, which then empties the table.
                if(favorites != null){
                    saveFavorites(context, favorites);
                }
                FLWidgetDAO.saveWidgets(context, widgets);
                saveTop3(context, top3);
                if(weather != null){
                    FLWeatherDAO.saveWeather(context, weather);
                }
                saveSponsorises(context, articlesSponsorises);
                saveSponsorisesCategories(context, articlesCategoriesSponsorises);
                // Pruning runs after the new data is written, so news older than 30 days goes even
                // if it arrived in this payload.
                cleanOldNews(context);
                // last_update is written after all the saves. If the process stops before this
                // point, the next call fetches the same changes again.
                editor.putLong("last_update", lastUpdate);
                editor.apply();
            }
        }
    }

    /**
     * Replaces the whole sponsorises table with the payload. A null or empty array returns before
     * the flag is taken, so the table keeps its rows. JSON keys are renamed on the way in:
     * id_article_sponsored becomes id_sponsorise, img_link becomes image, article_link becomes
     * link and priorite becomes priority.
     */
    public static void saveSponsorises(Context context, JSONArray sponsorises){
        if(sponsorises == null || sponsorises.length() == 0){
            return;
        }
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            // lockBase is called inside the try and after the early return, so empty input never
            // touches the flag.
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            // BEGIN and COMMIT are sent as plain SQL. The DELETE and all inserts then commit
            // together instead of one statement at a time.
            db.execSQL("BEGIN;");
            String sql = "DELETE FROM sponsorises ";
            db.execSQL(sql);
            sql = "INSERT INTO sponsorises (";
            sql += "id_sponsorise, ";
            sql += "title, ";
            sql += "content, ";
            sql += "image, ";
            sql += "link, ";
            sql += "priority, ";
            sql += "emplacement ";
            sql += ") VALUES ( ?, ?, ?, ?, ?, ?, ?)";
            for (int i = 0; i < sponsorises.length(); i++) {
                // Each row has its own catch. A malformed element is logged and skipped, and the
                // rest of the batch still reaches COMMIT.
                try{
                    JSONObject sponsorise = sponsorises.getJSONObject(i);
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "id_article_sponsored"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "title"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "content"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "img_link"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "article_link"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "priorite"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "emplacement"));
                    String[] args = new String[fields.size()];
                    args = fields.toArray(args);
                    db.execSQL(sql, args);
                }
                catch (Exception e)
                {
                    Log.v("FLArticleDAO", "error while saving sponsorises : " + e);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while saving sponsorises : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving sponsorises : " + e);
            }
        }
        // The flag is cleared after the finally block, so it is reset whether COMMIT ran or an
        // SQLException was logged.
        FLUtils.baseIsLocked = false;
    }

    /**
     * Rebuilds the links between sponsored items and categories, one row per JSON element:
     * id_article_sponsored goes to sponsorise_id and id_category to category_id.
     * randomSponsorisesWithId and randomSponsoriseWithIdCategory both filter through these links,
     * so a sponsored item with no link here is never returned by them.
     */
    public static void saveSponsorisesCategories(Context context, JSONArray sponsorisesCategories){
        if(sponsorisesCategories == null || sponsorisesCategories.length() == 0){
            return;
        }
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "DELETE FROM sponsorises_categories ";
            db.execSQL(sql);
            sql = "INSERT INTO sponsorises_categories (";
            sql += "sponsorise_id, ";
            sql += "category_id ";
            sql += ") VALUES ( ?, ? )";
            for (int i = 0; i < sponsorisesCategories.length(); i++) {
                try{
                    JSONObject sponsorise = sponsorisesCategories.getJSONObject(i);
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "id_article_sponsored"));
                    fields.add(FLUtils.getStringValueFromJSON(sponsorise, "id_category"));
                    String[] args = new String[fields.size()];
                    args = fields.toArray(args);
                    db.execSQL(sql, args);
                }
                catch (Exception e)
                {
                    Log.v("FLArticleDAO", "error while saving sponsorise categories : " + e);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while saving sponsorise categories : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving sponsorise categories : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Replaces the categories table with the payload, ordered later by the position value sent by
     * the server. A null or empty array returns without changes.
     */
    public static void saveCategories(Context context, JSONArray categories){
        if(categories == null || categories.length() == 0){
            return;
        }
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            // Because the table is emptied first, a category missing from the payload disappears.
            // This includes the welcome category that importWelcomeDatas inserts.
            String sql = "DELETE FROM categories ";
            db.execSQL(sql);
            sql = "INSERT INTO categories (";
            sql += "id_category, ";
            sql += "name, ";
            sql += "position, ";
            sql += "selected ";
            sql += ") VALUES (?, ?, ?, ?)";
            for (int i = 0; i < categories.length(); i++) {
                try{
                    JSONObject category = categories.getJSONObject(i);
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add(FLUtils.getStringValueFromJSON(category, "id"));
                    fields.add(FLUtils.getStringValueFromJSON(category, "name"));
                    fields.add(FLUtils.getStringValueFromJSON(category, "position"));
                    String selected = "0";
                    // selected is stored as 1 only when its string value equals "true" exactly.
                    // Any other text, such as "1" or "TRUE", is stored as 0. categories() turns it
                    // back into a boolean by comparing with 1.
                    if(FLUtils.getStringValueFromJSON(category, "selected").contentEquals("true")){
                        selected = "1";
                    }
                    fields.add(selected);
                    String[] args = new String[fields.size()];
                    args = fields.toArray(args);
                    db.execSQL(sql, args);
                }
                catch (Exception e)
                {
                    Log.v("FLArticleDAO", "error while saving categories : " + e);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while saving categories : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving categories : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Writes editors with INSERT OR REPLACE and no DELETE, so an editor absent from the payload
     * keeps its row. Every value is bound as a string taken from the JSON, including the deleted
     * column, which is stored as sent.
     */
    public static void saveEditors(Context context, JSONArray editors){
        if(editors == null || editors.length() == 0){
            return;
        }
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "INSERT OR REPLACE INTO editors (";
            sql += "id_editor, ";
            sql += "name, ";
            sql += "logo, ";
            sql += "message, ";
            sql += "message_url, ";
            sql += "banner, ";
            sql += "banner_url, ";
            sql += "banner_width, ";
            sql += "banner_height, ";
            sql += "pub_active, ";
            sql += "deleted ";
            sql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            for (int i = 0; i < editors.length(); i++) {
                try{
                    JSONObject editor = editors.getJSONObject(i);
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add(FLUtils.getStringValueFromJSON(editor, "id"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "name"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "logo"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "message"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "message_url"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "banner"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "banner_url"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "banner_width"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "banner_height"));
                    // pub_active keeps the server's string form. newsWithIdCategory and
                    // randomNewsWithoutId later test it against "true".
                    fields.add(FLUtils.getStringValueFromJSON(editor, "pub_active"));
                    fields.add(FLUtils.getStringValueFromJSON(editor, "deleted"));
                    String[] args = new String[fields.size()];
                    args = fields.toArray(args);
                    db.execSQL(sql, args);
                }
                catch (Exception e)
                {
                    Log.v("FLArticleDAO", "error while saving editors : " + e);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while saving editors : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving editors : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Replaces the favorites table with the given editor ids; an empty array clears it (logout).
     */
    public static void saveFavorites(Context context, JSONArray favorites){
        // The guard checks only for null, which is what lets an empty array reach the DELETE
        // below.
        if(favorites == null){
            return;
        }
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "DELETE FROM favorites ";
            db.execSQL(sql);
            sql = "INSERT INTO favorites (";
            sql += "id_editor ";
            sql += ") VALUES ( ? )";
            for (int i = 0; i < favorites.length(); i++) {
                try{
                    // An element that cannot be read as an int throws. The inner catch logs it and
                    // moves on to the next element.
                    int favorite = favorites.getInt(i);
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add(String.valueOf(favorite));
                    String[] args = new String[fields.size()];
                    args = fields.toArray(args);
                    db.execSQL(sql, args);
                }
                catch (Exception e)
                {
                    Log.v("FLArticleDAO", "error while saving favorites : " + e);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while saving favorites : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving favorites : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Writes the top entries with INSERT OR REPLACE and no DELETE beforehand, so an earlier row
     * that no new row replaces stays and top3() still lists it. The JSON id goes to news_id, which
     * top3() joins with readings to get the read flag.
     */
    public static void saveTop3(Context context, JSONArray top3){
        if(top3 == null || top3.length() == 0){
            return;
        }
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "INSERT OR REPLACE INTO top3 (";
            sql += "position, ";
            sql += "news_id, ";
            sql += "title ";
            sql += ") VALUES (?, ?, ?);";
            for (int i = 0; i < top3.length(); i++) {
                try{
                    JSONObject top = top3.getJSONObject(i);
                    ArrayList<String> fields = new ArrayList<>();
                    fields.add(FLUtils.getStringValueFromJSON(top, "position"));
                    fields.add(FLUtils.getStringValueFromJSON(top, "id"));
                    fields.add(FLUtils.getStringValueFromJSON(top, "title"));
                    String[] args = new String[fields.size()];
                    args = fields.toArray(args);
                    db.execSQL(sql, args);
                }
                catch (Exception e)
                {
                    Log.v("FLArticleDAO", "error while saving top3 : " + e);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while saving top3 : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving top3 : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Returns the categories sorted by position. Each null column is replaced by a default: 0 for
     * the id, an empty name and not selected. The list is empty, not null, when the table has no
     * rows or an SQLException is logged.
     */
    public static ArrayList<FLCategory> categories(Context context){
        ArrayList<FLCategory> categories = new ArrayList<>();
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            // A plain read, but it still runs inside BEGIN and COMMIT and takes the flag like the
            // write methods.
            String sql = "SELECT COALESCE(id_category, 0), ";
            sql += "COALESCE(name, ''), ";
            sql += "COALESCE(selected, 0) ";
            sql += "FROM categories ";
            sql += "ORDER BY position ASC ";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                FLCategory category = new FLCategory();
                category.setIdCategory(cursor.getInt(0));
                category.setName(cursor.getString(1));
                // saveCategories and importWelcomeDatas store 1 for selected, so a comparison with
                // 1 restores the boolean.
                category.setSelected(cursor.getInt(2) == 1);
                categories.add(category);
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while getting categorites : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting categorites : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return categories;
    }

    /**
     * Returns the number of favorite editors, or 0 if the query fails.
     */
    public static int countFavorites(Context context){
        int nbFavorites = 0;
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "SELECT COUNT(*) ";
            sql += "FROM favorites ";
            cursor = db.rawQuery(sql, null);
            // COUNT(*) always yields exactly one row, so this loop assigns once.
            while (cursor.moveToNext()) {
                nbFavorites = cursor.getInt(0);
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e) {
            Log.v("FLArticleDAO", "error while counting favorites : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while counting favorites : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return nbFavorites;
    }

    /**
     * Removes news whose date is more than 30 days before now, along with their category links and
     * readings. It also removes links and readings whose news row no longer exists, such as those
     * left behind by cleanNewsForCategory.
     */
    public static void cleanOldNews(Context context){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try{
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            double nowDouble = System.currentTimeMillis();
            // Multiplying by 1000.0 makes the product a double. In int arithmetic, 2,592,000 times
            // 1000 would exceed the int maximum of 2,147,483,647. Example: at 3,000,000,000 ms the
            // cutoff is 408,000,000 ms, which becomes 408,000 seconds below, the unit used in
            // news.date.
            nowDouble = nowDouble - 30 * 24 * 60 * 60 * 1000.0; //On garde pendant 30 jours les vieux articles
            nowDouble /= 1000;
            long now = (long)nowDouble;
            String[] args = new String[1];
            args[0] = String.valueOf(now);
            // The one cutoff value in args fills the single placeholder in each of the three
            // statements.
            String sql = "DELETE FROM news_categories ";
            sql += "WHERE news_id IN ";
            sql += "(SELECT id_news ";
            sql += "FROM news ";
            sql += "WHERE date < ?) ";
            sql += "OR news_id NOT IN ";
            sql += "(SELECT id_news ";
            sql += "FROM news) ";
            db.execSQL(sql, args);
            // Unsent readings are deleted too. A reading of a pruned news therefore never reaches
            // sendReadings.
            sql = "DELETE FROM readings ";
            sql += "WHERE id_news IN ";
            sql += "(SELECT id_news ";
            sql += "FROM news ";
            sql += "WHERE date < ?) ";
            sql += "OR id_news NOT IN ";
            sql += "(SELECT id_news ";
            sql += "FROM news) ";
            db.execSQL(sql, args);
            // The news rows are deleted last. The two DELETEs above look up old ids in news, so
            // those rows must still be present when they run.
            sql = "DELETE FROM news ";
            sql += "WHERE date < ? ";
            db.execSQL(sql, args);
            db.execSQL("COMMIT;");
        }
        catch (SQLException e){
            Log.v("FLArticleDAO", "error while cleaning old news : " + e);
        }
        finally {
            try {
                if (queriesLibrary != null) {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while cleaning old news : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Deletes every news linked to idCategory, even a news that is also linked to other
     * categories. Its news_categories and readings rows stay until cleanOldNews removes them
     * through its NOT IN branch.
     */
    public static void cleanNewsForCategory(Context context, int idCategory){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try{
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "DELETE FROM news ";
            sql += "WHERE id_news IN (";
            sql += "SELECT news_id ";
            sql += "FROM news_categories ";
            sql += "WHERE category_id = ? ";
            sql += ") ";
            String[] args = {String.valueOf(idCategory)};
            db.execSQL(sql, args);
            db.execSQL("COMMIT;");
        }
        catch (Exception e){
            Log.v("FLArticleDAO", "error while cleanNewsForCategory: " + e);
        }
        finally {
            try {
                if (queriesLibrary != null) {
                    queriesLibrary.close();
                }
            }
            catch (Exception e) {
                Log.v("FLArticleDAO", "error while cleanNewsForCategory : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Writes a batch of articles in three passes inside one transaction. The passes drop the
     * category links of each incoming id, upsert the news rows, then insert the links listed in
     * each article's categories array. There is no per-row catch, so one bad element stops the
     * batch before COMMIT and the catch below logs it.
     */
    public static void saveNews(Context context, JSONArray news){
        if(news == null || news.length() == 0){
            return;
        }

        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();

            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            // Dropping links first makes the new list replace the old one instead of adding to it.
            // Example: an article linked to 2 and 3 that now arrives with [3, 4] ends with links 3
            // and 4.
            String sql = "DELETE FROM news_categories ";
            sql += "WHERE news_id = ? ";
            for (int i = 0; i < news.length(); i++){
                JSONObject jsonObject = news.getJSONObject(i);
                String[] args = new String[]{FLUtils.getStringValueFromJSON(jsonObject, "id")};
                db.execSQL(sql, args);
            }
            sql = "INSERT OR REPLACE INTO news (";
            sql += "id_news, ";
            sql += "title, ";
            sql += "editor_id, ";
            sql += "date, ";
            sql += "content, ";
            sql += "image, ";
            sql += "longitude, ";
            sql += "latitude, ";
            sql += "link, ";
            sql += "movie_link, ";
            sql += "type_video, ";
            sql += "source, ";
            sql += "keyword, ";
            sql += "red, ";
            sql += "green, ";
            sql += "blue, ";
            sql += "premium, ";
            sql += "a_la_une ";
            sql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            for (int i = 0; i < news.length(); i++) {
                JSONObject article = news.getJSONObject(i);
                ArrayList<String> fields = new ArrayList<>();
                fields.add(FLUtils.getStringValueFromJSON(article, "id"));
                fields.add(FLUtils.getStringValueFromJSON(article, "title"));
                fields.add(FLUtils.getStringValueFromJSON(article, "editor"));
                fields.add(FLUtils.getStringValueFromJSON(article, "date"));
                fields.add(FLUtils.getStringValueFromJSON(article, "content"));
                fields.add(FLUtils.getStringValueFromJSON(article, "image"));
                fields.add(FLUtils.getStringValueFromJSON(article, "longitude"));
                fields.add(FLUtils.getStringValueFromJSON(article, "latitude"));
                fields.add(FLUtils.getStringValueFromJSON(article, "link"));
                fields.add(FLUtils.getStringValueFromJSON(article, "movie_link"));
                fields.add(FLUtils.getStringValueFromJSON(article, "type_video"));
                fields.add(FLUtils.getStringValueFromJSON(article, "source"));
                fields.add(FLUtils.getStringValueFromJSON(article, "keyword"));
                // The JSON color keys r, v and b fill the red, green and blue columns.
                fields.add(FLUtils.getStringValueFromJSON(article, "r"));
                fields.add(FLUtils.getStringValueFromJSON(article, "v"));
                fields.add(FLUtils.getStringValueFromJSON(article, "b"));
                // premium and a_la_une are stored as "1" or "0", and the read methods compare them
                // with 1.
                String premium = FLUtils.getBooleanValueFromJSON(article, "premium") ? "1" : "0";
                fields.add(premium);
                String aLaUne = FLUtils.getBooleanValueFromJSON(article, "a_la_une") ? "1" : "0";
                fields.add(aLaUne);
                String[] args = new String[fields.size()];
                args = fields.toArray(args);
                db.execSQL(sql, args);
            }
            sql = "INSERT INTO news_categories (";
            sql += "news_id, ";
            sql += "category_id ";
            sql += ") VALUES (?, ?)";
            for (int i = 0; i < news.length(); i++)
            {
                JSONObject article = news.getJSONObject(i);
                // An article without a categories key ends with no links, because the first pass
                // already removed its old ones.
                if (article.has("categories"))
                {
                    JSONArray categories = article.getJSONArray("categories");
                    if (categories != null && categories.length() > 0)
                    {
                        for (int j = 0; j < categories.length(); j++)
                        {
                            int idCategory = categories.getInt(j);
                            ArrayList<String> fields = new ArrayList<>();
                            fields.add(FLUtils.getStringValueFromJSON(article, "id"));
                            fields.add(String.valueOf(idCategory));
                            String[] args = new String[fields.size()];
                            args = fields.toArray(args);
                            db.execSQL(sql, args);
                        }
                    }
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (Exception e)
        {
            Log.v("FLArticleDAO", "error while saving news : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while saving news : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Returns one page of news with editor, read and favorite data. It returns null when the page
     * is empty or an SQLException is logged. The first filter that applies wins: idNews > 0 picks
     * that news, idCategory > 0 the news of that category, a non-empty keyword an exact keyword
     * match, and otherwise the news of favorite editors.
     */
    public static ArrayList<FLNews> newsWithIdCategory(Context context, int idNews, int idCategory, String keyword, int limit, int offset){
        ArrayList<FLNews> news = null;
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "SELECT COALESCE(news.id_news, 0), ";
            sql += "COALESCE(news.title, ''), ";
            sql += "COALESCE(news.date, 0), ";
            sql += "COALESCE(news.content, ''), ";
            sql += "COALESCE(news.image, ''), ";
            sql += "COALESCE(news.longitude, 0.0), ";
            sql += "COALESCE(news.latitude, 0.0), ";
            sql += "COALESCE(news.link, ''), ";
            sql += "COALESCE(news.movie_link, ''), ";
            sql += "COALESCE(news.type_video, 0), ";
            sql += "COALESCE(news.source, ''), ";
            sql += "COALESCE(news.keyword, ''), ";
            sql += "COALESCE(news.red, 0), ";
            sql += "COALESCE(news.green, 0), ";
            sql += "COALESCE(news.blue, 0), ";
            sql += "COALESCE(news.premium, 0), ";
            sql += "COALESCE(news.a_la_une, 0), ";
            // readings and favorites are LEFT JOINed, so their id is NULL when no row matches.
            // Replacing NULL by 0 and testing > 0 gives 1 or 0 for the read and favorite flags.
            sql += "COALESCE(readings.id_news, 0) > 0, ";
            sql += "COALESCE(editors.id_editor, 0), ";
            sql += "COALESCE(editors.name, ''), ";
            sql += "COALESCE(editors.logo, ''), ";
            sql += "COALESCE(editors.message, ''), ";
            sql += "COALESCE(editors.message_url, ''), ";
            sql += "COALESCE(editors.banner, ''), ";
            sql += "COALESCE(editors.banner_url, ''), ";
            // A news with no matching editor gets banner sizes of 1 rather than 0.
            sql += "COALESCE(editors.banner_width, 1), ";
            sql += "COALESCE(editors.banner_height, 1), ";
            sql += "COALESCE(editors.pub_active, 0), ";
            sql += "COALESCE(favorites.id_editor, 0) > 0 ";
            sql += "FROM news ";
            sql += "LEFT JOIN readings ";
            sql += "ON (news.id_news = readings.id_news) ";
            sql += "LEFT JOIN editors ";
            sql += "ON (news.editor_id = editors.id_editor) ";
            sql += "LEFT JOIN favorites ";
            sql += "ON (editors.id_editor = favorites.id_editor) ";
            boolean aLaUne = false;
            if(idNews > 0){
                sql += "WHERE news.id_news = ? ";
            }
            else if(idCategory > 0){
                // The news_categories join is added only in this branch, after the other joins and
                // before WHERE. The WHERE filter drops news with no link, so this join acts as an
                // inner join.
                sql += "LEFT JOIN news_categories ";
                sql += "ON (news.id_news = news_categories.news_id) ";
                sql += "WHERE news_categories.category_id = ? ";
                aLaUne = true;
            }
            else if(keyword != null && keyword.length() > 0){
                sql += "WHERE news.keyword = ? ";
            }
            else{
                // For an editor not in favorites this compares NULL with 0, which is not true in
                // SQL, so only news of favorite editors remain. With no favorites at all, the
                // method returns null.
                sql += "WHERE favorites.id_editor != 0 ";
                aLaUne = true;
            }
            sql += "ORDER BY ";
            // The category and favorites views put a_la_une news first. Newest date comes next,
            // with id as a tie-break so the order stays fixed when dates are equal, which keeps
            // LIMIT and OFFSET pages consistent.
            if(aLaUne){
                sql += "news.a_la_une DESC, ";
            }
            sql += "news.date DESC, ";
            sql += "news.id_news DESC ";
            sql += "LIMIT ? ";
            sql += "OFFSET ? ";
            String[] args = null;
            // The args follow the same order of tests as the WHERE choice above, so they line up
            // with the placeholders. Example: idCategory 5, limit 20 and offset 40 give {"5",
            // "20", "40"}, which is rows 41 to 60 of that order.
            if(idNews > 0){
                args = new String[]{String.valueOf(idNews), String.valueOf(limit), String.valueOf(offset)};
            }
            else if(idCategory > 0){
                args = new String[]{String.valueOf(idCategory), String.valueOf(limit), String.valueOf(offset)};
            }
            else if(keyword != null && keyword.length() > 0){
                args = new String[]{keyword, String.valueOf(limit), String.valueOf(offset)};
            }
            else{
                args = new String[]{String.valueOf(limit), String.valueOf(offset)};
            }
            cursor = db.rawQuery(sql, args);
            // news stays null when there are no rows, so callers get null rather than an empty
            // list.
            if (cursor.getCount() > 0){
                news = new ArrayList<>();
                while (cursor.moveToNext())
                {
                    FLNews n = new FLNews();
                    n.setIdNews(cursor.getInt(0));
                    n.setTitle(cursor.getString(1));
                    // news.date holds seconds; multiplying by 1000 gives the milliseconds that
                    // Date expects. Example: 1000 becomes 1,000,000 ms.
                    n.setDate(new Date(cursor.getLong(2) * 1000));
                    n.setContent(cursor.getString(3));
                    n.setImage(cursor.getString(4));
                    n.setLongitude(cursor.getDouble(5));
                    n.setLatitude(cursor.getDouble(6));
                    n.setLink(cursor.getString(7));
                    n.setMovieLink(cursor.getString(8));
                    n.setType(getTypeNews(cursor.getInt(9)));
                    n.setSource(cursor.getString(10));
                    n.setKeyword(cursor.getString(11));
                    n.setRed(cursor.getInt(12));
                    n.setGreen(cursor.getInt(13));
                    n.setBlue(cursor.getInt(14));
                    n.setPremium(cursor.getInt(15) == 1);
                    n.setaLaUne(cursor.getInt(16) == 1);
                    n.setRead(cursor.getInt(17) == 1);
                    n.getEditor().setIdEditor(cursor.getInt(18));
                    n.getEditor().setName(cursor.getString(19));
                    n.getEditor().setLogo(cursor.getString(20));
                    n.getEditor().setMessage(cursor.getString(21));
                    n.getEditor().setMessageUrl(cursor.getString(22));
                    n.getEditor().setBanner(cursor.getString(23));
                    n.getEditor().setBannerUrl(cursor.getString(24));
                    n.getEditor().setBannerWidth(cursor.getDouble(25));
                    n.getEditor().setBannerHeight(cursor.getDouble(26));
                    // pub_active is compared with the string "true" as saveEditors stored it. The
                    // default 0 used for a missing editor reads as "0", which gives false.
                    boolean pubActive = cursor.getString(27).contentEquals("true");
                    n.getEditor().setPubActive(pubActive);
                    // Column 28 is the 1 or 0 result of the favorites test, read here as a string.
                    n.getEditor().setFavorite(cursor.getString(28).contentEquals("1"));
                    news.add(n);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while getting news with category : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting news with category : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return news;
    }

    /**
     * Picks up to limit news that share at least one category with idNews, leaving out idNews
     * itself. Unread news come first, then news whose keyword equals keyword, then the rest in
     * random order. The returned list is empty, not null, when nothing matches or an SQLException
     * is logged.
     */
    public static ArrayList<FLNews> randomNewsWithoutId(Context context, int idNews, String keyword, int limit){
        ArrayList<FLNews> news = new ArrayList<>();
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            // DISTINCT lists a news sharing several categories with idNews only once.
            String sql = "SELECT DISTINCT COALESCE(news.id_news, 0), ";
            sql += "COALESCE(news.title, ''), ";
            sql += "COALESCE(news.date, 0), ";
            sql += "COALESCE(news.content, ''), ";
            sql += "COALESCE(news.image, ''), ";
            sql += "COALESCE(news.longitude, 0.0), ";
            sql += "COALESCE(news.latitude, 0.0), ";
            sql += "COALESCE(news.link, ''), ";
            sql += "COALESCE(news.movie_link, ''), ";
            sql += "COALESCE(news.type_video, 0), ";
            sql += "COALESCE(news.source, ''), ";
            sql += "COALESCE(news.keyword, ''), ";
            sql += "COALESCE(news.red, 0), ";
            sql += "COALESCE(news.green, 0), ";
            sql += "COALESCE(news.blue, 0), ";
            sql += "COALESCE(news.premium, 0), ";
            sql += "COALESCE(news.a_la_une, 0), ";
            // The alias is_read lets ORDER BY sort unread news (0) before read ones (1).
            sql += "COALESCE(readings.id_news, 0) > 0 AS is_read, ";
            sql += "COALESCE(editors.id_editor, 0), ";
            sql += "COALESCE(editors.name, ''), ";
            sql += "COALESCE(editors.logo, ''), ";
            sql += "COALESCE(editors.message, ''), ";
            sql += "COALESCE(editors.message_url, ''), ";
            sql += "COALESCE(editors.banner, ''), ";
            sql += "COALESCE(editors.banner_url, ''), ";
            sql += "COALESCE(editors.banner_width, 1), ";
            sql += "COALESCE(editors.banner_height, 1), ";
            sql += "COALESCE(editors.pub_active, 0), ";
            sql += "COALESCE(favorites.id_editor, 0) > 0 ";
            sql += "FROM news ";
            sql += "LEFT JOIN readings ";
            sql += "ON (news.id_news = readings.id_news) ";
            sql += "LEFT JOIN editors ";
            sql += "ON (news.editor_id = editors.id_editor) ";
            sql += "LEFT JOIN favorites ";
            sql += "ON (editors.id_editor = favorites.id_editor) ";
            // This join adds one row for each category of a news, which is why the SELECT uses
            // DISTINCT.
            sql += "LEFT JOIN news_categories ";
            sql += "ON (news.id_news = news_categories.news_id) ";
            sql += "WHERE news.id_news != ? ";
            sql += "AND news_categories.category_id IN ";
            // The subquery lists the categories of idNews. The same id is bound twice: once for
            // the exclusion above and once here.
            sql += "(SELECT categories.category_id FROM news_categories AS categories WHERE categories.news_id = ?) ";
            sql += "ORDER BY is_read ASC, ";
            // A keyword match gives 1 and sorts first. RANDOM() then shuffles the news that tie on
            // both earlier keys.
            sql += "(news.keyword = ?) DESC,  ";
            sql += "RANDOM() DESC ";
            sql += "LIMIT ? ";
            // String.valueOf turns a null keyword into the text "null", so in that case only news
            // whose keyword is that literal text count as matches.
            String[] args = new String[]{String.valueOf(idNews), String.valueOf(idNews), String.valueOf(keyword), String.valueOf(limit)};
            cursor = db.rawQuery(sql, args);
            if (cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    FLNews n = new FLNews();
                    n.setIdNews(cursor.getInt(0));
                    n.setTitle(cursor.getString(1));
                    n.setDate(new Date(cursor.getLong(2) * 1000));
                    n.setContent(cursor.getString(3));
                    n.setImage(cursor.getString(4));
                    n.setLongitude(cursor.getDouble(5));
                    n.setLatitude(cursor.getDouble(6));
                    n.setLink(cursor.getString(7));
                    n.setMovieLink(cursor.getString(8));
                    n.setType(getTypeNews(cursor.getInt(9)));
                    n.setSource(cursor.getString(10));
                    n.setKeyword(cursor.getString(11));
                    n.setRed(cursor.getInt(12));
                    n.setGreen(cursor.getInt(13));
                    n.setBlue(cursor.getInt(14));
                    n.setPremium(cursor.getInt(15) == 1);
                    n.setaLaUne(cursor.getInt(16) == 1);
                    n.setRead(cursor.getInt(17) == 1);
                    n.getEditor().setIdEditor(cursor.getInt(18));
                    n.getEditor().setName(cursor.getString(19));
                    n.getEditor().setLogo(cursor.getString(20));
                    n.getEditor().setMessage(cursor.getString(21));
                    n.getEditor().setMessageUrl(cursor.getString(22));
                    n.getEditor().setBanner(cursor.getString(23));
                    n.getEditor().setBannerUrl(cursor.getString(24));
                    n.getEditor().setBannerWidth(cursor.getDouble(25));
                    n.getEditor().setBannerHeight(cursor.getDouble(26));
                    boolean pubActive = cursor.getString(27).contentEquals("true");
                    n.getEditor().setPubActive(pubActive);
                    n.getEditor().setFavorite(cursor.getString(28).contentEquals("1"));
                    news.add(n);
                }
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while getting random news : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting random news : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return news;
    }

    /**
     * Returns up to limit sponsored items for the article idNews. It runs without BEGIN and
     * COMMIT, unlike the other reads. The list is empty when nothing matches or an exception is
     * logged.
     */
    public static ArrayList<FLSponsorise> randomSponsorisesWithId(Context context, int idNews, int limit){
        ArrayList<FLSponsorise> sponsorises = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            // Takes items linked to any category of the article whose placement is article or
            // both, lowest priority value first and random among equal priorities.
            String sql = "SELECT DISTINCT COALESCE(id_sponsorise, 0), ";
            sql += "COALESCE(title, ''), ";
            sql += "COALESCE(content, ''), ";
            sql += "COALESCE(image, ''), ";
            sql += "COALESCE(link, '') ";
            sql += "FROM sponsorises ";
            sql += "LEFT JOIN sponsorises_categories ";
            sql += "ON (id_sponsorise = sponsorise_id) ";
            sql += "LEFT JOIN news_categories ";
            sql += "ON (sponsorises_categories.category_id = news_categories.category_id) ";
            sql += "WHERE news_categories.news_id = ? ";
            // The values 'article' and 'both' allow an item inside an article.
            // randomSponsoriseWithIdCategory accepts 'timeline' and 'both' instead.
            sql += "AND emplacement IN ('article', 'both') ";
            sql += "ORDER BY priority ASC, ";
            sql += "RANDOM() DESC ";
            sql += "LIMIT ? ";
            String[] args = new String[]{String.valueOf(idNews), String.valueOf(limit)};
            cursor = db.rawQuery(sql, args);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FLSponsorise sponsorise = new FLSponsorise();
                    sponsorise.setIdSponsorise(cursor.getInt(0));
                    sponsorise.setTitle(cursor.getString(1));
                    sponsorise.setContent(cursor.getString(2));
                    sponsorise.setImage(cursor.getString(3));
                    sponsorise.setLink(cursor.getString(4));
                    sponsorises.add(sponsorise);
                    // ids records what the first query found, so the fallback can skip those
                    // items.
                    ids.add(cursor.getInt(0));
                }
            }
            // The fallback runs only when the first query found at least one item but fewer than
            // limit. When it found none, the method returns the empty list without a fallback.
            if(sponsorises.size() > 0 && sponsorises.size() < limit){
                sql = "SELECT DISTINCT COALESCE(id_sponsorise, 0), ";
                sql += "COALESCE(title, ''), ";
                sql += "COALESCE(content, ''), ";
                sql += "COALESCE(image, ''), ";
                sql += "COALESCE(link, '') ";
                sql += "FROM sponsorises ";
                sql += "LEFT JOIN sponsorises_categories ";
                sql += "ON (id_sponsorise = sponsorise_id) ";
                sql += "LEFT JOIN categories ";
                sql += "ON (sponsorises_categories.category_id = categories.id_category) ";
                // The fallback draws from items linked to any selected category and applies no
                // placement filter.
                sql += "WHERE categories.selected = 1 ";
                sql += "ORDER BY priority ASC, ";
                sql += "RANDOM() DESC ";
                sql += "LIMIT ? ";
                args = new String[1];
                args[0] = String.valueOf(limit);
                // The first cursor is closed before the variable is reused, because the finally
                // block closes only the last cursor.
                cursor.close();
                cursor = db.rawQuery(sql, args);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Keeps the total at or below limit. Example: with limit 3 and one item
                        // from the first query, the fallback adds at most two. An item the first
                        // query found is not added again.
                        if(sponsorises.size() < limit && !ids.contains(cursor.getInt(0))){
                            FLSponsorise sponsorise = new FLSponsorise();
                            sponsorise.setIdSponsorise(cursor.getInt(0));
                            sponsorise.setTitle(cursor.getString(1));
                            sponsorise.setContent(cursor.getString(2));
                            sponsorise.setImage(cursor.getString(3));
                            sponsorise.setLink(cursor.getString(4));
                            sponsorises.add(sponsorise);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.v("FLArticleDAO", "error while getting random sponsorises : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting random sponsorises : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return sponsorises;
    }


    /**
     * Returns one sponsored item for a timeline slot in idCategory, or null when none qualifies.
     * An item needs a priority of at least priority; the lowest such priority wins, random among
     * ties. Example: with items at priorities 1, 2, 2 and 3 and priority 2, one of the two items
     * at 2 is returned.
     */
    public static FLSponsorise randomSponsoriseWithIdCategory(Context context, int idCategory, int priority){
        FLSponsorise sponsorise = null;
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try{
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            String sql = "SELECT DISTINCT COALESCE(id_sponsorise, 0), ";
            sql += "COALESCE(title, ''), ";
            sql += "COALESCE(content, ''), ";
            sql += "COALESCE(image, ''), ";
            sql += "COALESCE(link, '') ";
            sql += "FROM sponsorises ";
            sql += "LEFT JOIN sponsorises_categories ";
            sql += "ON (id_sponsorise = sponsorise_id) ";
            sql += "WHERE sponsorises_categories.category_id = ? ";
            sql += "AND priority >= ? ";
            sql += "AND emplacement IN ('timeline', 'both') ";
            sql += "ORDER BY priority ASC, ";
            sql += "RANDOM() DESC ";
            sql += "LIMIT 1 ";
            String[] args = new String[]{String.valueOf(idCategory), String.valueOf(priority)};
            cursor = db.rawQuery(sql, args);
            if (cursor.getCount() > 0){
                // LIMIT 1 means this loop runs at most once.
                while (cursor.moveToNext()){
                    sponsorise = new FLSponsorise();
                    sponsorise.setIdSponsorise(cursor.getInt(0));
                    sponsorise.setTitle(cursor.getString(1));
                    sponsorise.setContent(cursor.getString(2));
                    sponsorise.setImage(cursor.getString(3));
                    sponsorise.setLink(cursor.getString(4));
                }
            }
        }
        catch (Exception e)
        {
            Log.v("FLArticleDAO", "error while getting random sponsorise for category : " + e);
        }
        finally {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting random sponsorise for category : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return sponsorise;
    }


    /**
     * Adds idEditor to favorites. countFavorites and the favorites view of newsWithIdCategory see
     * it on their next call.
     */
    public static void addFavoriteWithIdEditor(Context context, int idEditor){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "INSERT OR REPLACE INTO favorites (";
            sql += "id_editor ";
            sql += ") VALUES ( ? )";
            String[] args = new String[]{String.valueOf(idEditor)};
            db.execSQL(sql, args);
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while adding favorite : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while adding favorite : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Deletes the favorite rows for idEditor. An id that is not present changes nothing.
     */
    public static void removeFavoriteWithIdEditor(Context context, int idEditor){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "DELETE FROM favorites ";
            sql += "WHERE id_editor = ? ";
            String[] args = new String[]{String.valueOf(idEditor)};
            db.execSQL(sql, args);
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while removing favorite : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while removing favorite : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Records that idNews was read. The row stores the current time in seconds and sended 0, so
     * readings() includes it in the next send. The read flags in newsWithIdCategory,
     * randomNewsWithoutId and top3 come from whether this row exists.
     */
    public static void readNewsWithId(Context context, int idNews){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "INSERT OR REPLACE INTO readings (";
            sql += "id_news, ";
            sql += "date, ";
            sql += "sended ";
            sql += ") VALUES (?, ?, 0)";
            // System.currentTimeMillis() / 1000 truncates to whole seconds. Example: 1,234,567 ms
            // is stored as 1234.
            String[] args = new String[]{String.valueOf(idNews), String.valueOf(System.currentTimeMillis() / 1000)};
            db.execSQL(sql, args);
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while reading news : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while reading news : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Builds the payload of readings whose sended is 0. Example: rows (12, 1000) and (15, 1005)
     * give "12,1000|15,1005". With no such rows, or after a logged SQLException, it returns the
     * empty string, which sendReadings treats as nothing to send.
     */
    public static String readings(Context context)
    {
        String readings = "";
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "SELECT COALESCE(id_news, 0), ";
            sql += "COALESCE(date, 0), ";
            sql += "COALESCE(sended, 0) ";
            sql += "FROM readings ";
            sql += "WHERE sended = 0 ";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                // The separator goes before every pair except the first, so the string has no
                // leading or trailing "|".
                if(readings.length() > 0){
                    readings += "|";
                }
                readings += cursor.getString(0);
                readings += ",";
                readings += cursor.getString(1);
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while getting readings : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting readings : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return readings;
    }

    /**
     * Marks as sent the readings of the payload built by readings(), "id,date" pairs joined by
     * "|". A reading stored since then keeps sended 0 for the next send.
     */
    public static void updateReadings(Context context, String readings){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "UPDATE readings ";
            sql += "SET sended = 1 ";
            sql += "WHERE id_news = ? AND date = ? ";
            // "|" is escaped because split takes a regular expression, in which a bare "|" means
            // alternation. Each "id,date" piece is then split into the two bind values. Example:
            // "12,1000|15,1005" runs the UPDATE with {"12", "1000"} and then {"15", "1005"}.
            for (String reading : readings.split("\\|")) {
                db.execSQL(sql, reading.split(","));
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while updating readings : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while updating readings : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Seeds one welcome category, editor and article, each with id 1. The category is selected and
     * at position 0, and the article is linked to it. Columns left out of the news insert, such as
     * movie_link, type_video and a_la_une, stay NULL; the reads replace them with defaults, so the
     * article shows as text and not a_la_une.
     */
    public static void importWelcomeDatas(Context context){
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "INSERT INTO categories (";
            sql += "id_category, ";
            sql += "name, ";
            sql += "position, ";
            sql += "selected ";
            sql += ") VALUES (1, ?, 0, 1);";
            // The category name and the article title and body come from string resources, so they
            // follow the device language.
            String[] args = new String[]{context.getResources().getString(R.string.bienvenue)};
            db.execSQL(sql, args);
            sql = "INSERT INTO editors (";
            sql += "id_editor, ";
            sql += "name, ";
            sql += "logo, ";
            sql += "message, ";
            sql += "message_url, ";
            sql += "banner, ";
            sql += "banner_url, ";
            sql += "banner_width, ";
            sql += "banner_height, ";
            sql += "pub_active, ";
            sql += "deleted ";
            sql += ") VALUES (1, 'Northwind News', '', '', '', '', '', 1, 1, 0, 0);";
            db.execSQL(sql);
            sql = "INSERT INTO news (";
            sql += "id_news, ";
            sql += "title, ";
            sql += "editor_id, ";
            sql += "date, ";
            sql += "content, ";
            sql += "image, ";
            sql += "longitude, ";
            sql += "latitude, ";
            sql += "link, ";
            sql += "keyword, ";
            sql += "red, ";
            sql += "green, ";
            sql += "blue, ";
            sql += "premium ";
            sql += ") VALUES (1, ?, 1, ?, ?, '', 0.0, 0.0, 'http://www.northwind-news.example', '', 0, 0, 0, 0);";
            args = new String[]{
                    context.getResources().getString(R.string.bienvenue_article_titre),
                    String.valueOf((new Date().getTime() / 1000) - 60),
                    context.getResources().getString(R.string.bienvenue_article_contenu)};
            db.execSQL(sql, args);
            sql = "INSERT INTO news_categories (";
            sql += "news_id, ";
            sql += "category_id ";
            sql += ") VALUES (1, 1);";
            db.execSQL(sql);
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while inserting welcome news : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while inserting welcome news : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
    }

    /**
     * Posts unsent readings and marks them as sent only when the response has status 0. It takes
     * no flag itself; readings and updateReadings each take and release it, so calling them one
     * after another does not block.
     */
    public static void sendReadings(Context context)
    {
        String readings = readings(context);
        // An empty payload skips the request. updateReadings is therefore never reached with an
        // empty string from here.
        if(readings != null && readings.length() > 0){
            JSONObject response = FLWebservices.sendReadings(context, readings);
            if(response != null){
                // -1 stands for no status, so a response without one, or with an unreadable one,
                // is not treated as success.
                int status = -1;
                try{
                    if(response.has("status")){
                        status = response.getInt("status");
                    }
                }
                catch (Exception e){
                    Log.v("FLArticleDAO", "error sendReadings : " + e);
                }
                // Any other status leaves sended at 0, so the same readings are sent again on the
                // next call.
                if(status == 0){
                    updateReadings(context, readings);
                }
            }
        }
    }

    /**
     * Maps the stored type_video code to a news type: 0 text, 1 podcast, 2 YouTube, 3 Dailymotion,
     * 4 Vimeo and 5 FLNewsTypeRenlaLor. Any other code, such as 7 or -1, falls back to text. A
     * missing value also ends as text, because the reads replace it with 0.
     */
    public static FLNews.FLNewsType getTypeNews(int type){
        FLNews.FLNewsType typeNews;
        switch (type){
            case 0:
                typeNews = FLNews.FLNewsType.FLNewsTypeText;
                break;
            case 1:
                typeNews = FLNews.FLNewsType.FLNewsTypePodcast;
                break;
            case 2:
                typeNews = FLNews.FLNewsType.FLNewsTypeYouTube;
                break;
            case 3:
                typeNews = FLNews.FLNewsType.FLNewsTypeDailymotion;
                break;
            case 4:
                typeNews = FLNews.FLNewsType.FLNewsTypeVimeo;
                break;
            case 5:
                typeNews = FLNews.FLNewsType.FLNewsTypeRenlaLor;
                break;
            default:
                typeNews = FLNews.FLNewsType.FLNewsTypeText;
                break;
        }
        return typeNews;
    }

    /**
     * Returns the stored top entries sorted by position. Each entry gets a read flag from a
     * matching readings row. The list is empty when the table is empty or an SQLException is
     * logged.
     */
    public static ArrayList<FLTop3> top3(Context context){
        ArrayList<FLTop3> top3 = new ArrayList<>();
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        SQLiteDatabase db = null;
        try
        {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            String sql = "SELECT COALESCE(position, 0), ";
            sql += "COALESCE(news_id, 0), ";
            sql += "COALESCE(title, ''), ";
            // The LEFT JOIN leaves readings.id_news NULL for an unread entry. Replacing it by 0
            // and testing > 0 gives 0 for unread and 1 for read.
            sql += "COALESCE(readings.id_news, 0) > 0 ";
            sql += "FROM top3 ";
            sql += "LEFT JOIN readings ";
            sql += "ON (top3.news_id = readings.id_news) ";
            sql += "ORDER BY position ASC ";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                FLTop3 t3 = new FLTop3();
                t3.setIdNews(cursor.getInt(1));
                t3.setTitle(cursor.getString(2));
                t3.setRead(cursor.getInt(3) == 1);
                top3.add(t3);
            }
            db.execSQL("COMMIT;");
        }
        catch (SQLException e)
        {
            Log.v("FLArticleDAO", "error while getting top3 : " + e);
        }
        finally
        {
            try
            {
                if (queriesLibrary != null)
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    queriesLibrary.close();
                }
            }
            catch (Exception e)
            {
                Log.v("FLArticleDAO", "error while getting top3 : " + e);
            }
        }
        FLUtils.baseIsLocked = false;
        return top3;
    }
}
