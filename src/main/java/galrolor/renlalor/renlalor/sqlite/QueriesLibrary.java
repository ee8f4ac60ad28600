package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import galrolor.renlalor.renlalor.utils.FLUtils;

public class QueriesLibrary extends SQLiteOpenHelper {
    
    /**
     * Prefixed to the file name with no separator, so it must end with one. It must be set before
     * open() is called.
     */
    public static String DB_PATH = "";
    private static String DB_ASSET_NAME = "renlalor.sqlite";
    private static String DB_NAME = "renlalor.sqlite";
    
    private static SimpleDateFormat sqlInputDateFormatter = null;
    private static SimpleDateFormat sqlOutputDateFormatter = null;
        
    /**
     * The file name is read from DB_NAME when the object is built, so open() must run first for
     * instances to use the versioned file.
     */
    public QueriesLibrary(Context contextParam) {
        // 1 reprÃ©sente le numÃ©ro de version de notre base. 
        super(contextParam, DB_NAME, null, 1); // on passe null en CursorFactory qui sert pour faire des curseurs "custom". la valeur null fait que l'objet Cursor par dÃ©faut sera utilisÃ©.
    }
    
    /**
     * Each versionCode gets its own file name, so a new app version starts from a fresh copy of
     * the asset. If the package lookup fails the name uses 1.
     */
    public static void open(Context context) {
        int versionValue = 1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionValue = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        /**
         * met à jour le fichier sqlite en fonction de la version courante
         */
        DB_NAME = "renlalor_" + versionValue + ".sqlite";

        File fichierBase = new File(DB_PATH+DB_NAME);
        // A new file also resets "last_update" to -1 before the copy.
        if(!fichierBase.exists()) {
        	// reset de la date de mise à jour
        	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor editor = mPrefs.edit();
        	editor.putLong("last_update", -1);
        	editor.apply();
        	
            creerBase(context);
        } else {
            // Each patch checks the schema first, so running both on every open changes nothing
            // after the first time. The 4.5 patch must run first because 4.7 alters the table it
            // creates.
            patch_v4_5(context);
            patch_v4_7(context);
        }
    }
    
    /**
     * Copies the bundled asset byte for byte in 1 KB chunks, then imports the welcome data into
     * the new file. An IOException is rethrown as an Error.
     */
    private static void creerBase(Context context) {
        try
        {
            //Ouverture de la base de données locale en lecture
            InputStream myInput = context.getAssets().open(DB_ASSET_NAME);
            //Création du répertoire si besoin
            File rep = new File(DB_PATH);
            rep.mkdir();
            //Chemin vers la base de données vide (la future base de données)
            File fichierBase = new File(DB_PATH+DB_NAME);
            fichierBase.createNewFile();
            // ouverture de la destination
            OutputStream myOutput = new FileOutputStream(fichierBase);
            //transfert des octets de l'entrée vers la sortie
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = myInput.read(buffer)) > 0){
                myOutput.write(buffer, 0, length);
            }
            //on vide le cache
            myOutput.flush();
            //Fermeture du flux
            myOutput.close();
            myInput.close();
            
            FLArticleDAO.importWelcomeDatas(context);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new Error("error while copying database : "+e.getLocalizedMessage());
        }
    }
    
    /**
     * Left empty because the schema comes from the copied asset and changes are applied by the
     * patch methods.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    
    /**
     * patch pour la version 4.5 de l'application
     * ajoute les tables sponsorises et sponsorises_categories si elles n'existent pas
     * @param context 
     */
    public static void patch_v4_5(Context context) {
        QueriesLibrary queriesLibrary = null;
        Cursor cursor = null;
        try {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            SQLiteDatabase db = queriesLibrary.getWritableDatabase();
            
            // vérifie si la table existe
            String sqlQuery = "PRAGMA table_info(sponsorises)";
            cursor = db.rawQuery(sqlQuery, null);
            if(cursor.getCount() > 0 && cursor.moveToNext()) {
                // This early return has to close everything and clear the lock itself, because it
                // skips the code after the finally block.
                cursor.close();
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    Log.v("FLArticleDAO", "error while saving sponsorises : "+e);
                }
                FLUtils.baseIsLocked = false;
                return;
            }

            sqlQuery = "CREATE TABLE [sponsorises] (";
            sqlQuery+= "id_sponsorise INTEGER PRIMARY KEY, ";
            sqlQuery+= "title TEXT, ";
            sqlQuery+= "content TEXT, ";
            sqlQuery+= "image TEXT, ";
            sqlQuery+= "link TEXT, ";
            sqlQuery+= "priority INTEGER ";
            sqlQuery+= ") ";
            db.execSQL(sqlQuery);

            sqlQuery = "CREATE TABLE [sponsorises_categories] (";
            sqlQuery+= "sponsorise_id INTEGER, ";
            sqlQuery+= "category_id INTEGER, ";
            sqlQuery+= "PRIMARY KEY (sponsorise_id,category_id) ";
            sqlQuery+= ") ";
            db.execSQL(sqlQuery);

        } catch (SQLException e) {
            android.util.Log.v("QueriesLibrary", "error while patching database : "+e);
        } finally {
            if(queriesLibrary!=null) {
                if(cursor!=null) {
                    cursor.close();
                }
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    android.util.Log.v("QueriesLibrary", "error while patching database : "+e);
                }
            }
        }
        FLUtils.baseIsLocked = false;
    }
    
    /**
     * patch pour la version 4.7 de l'application
     * ajoute la colonne emplacement à la table sponsorises si elle n'existe pas
     * @param context 
     */
    public static void patch_v4_7(Context context) {
        QueriesLibrary queriesLibrary = null;
        Cursor cursor = null;
        try {
            FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            SQLiteDatabase db = queriesLibrary.getWritableDatabase();
            
            // vérifie si la colonne existe
            String sqlQuery = "PRAGMA table_info(sponsorises)";
            cursor = db.rawQuery(sqlQuery, null);
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if(cursor.getString(1).contentEquals("emplacement")) {
                        cursor.close();
                        try {
                            queriesLibrary.close();
                        } catch (Exception e) {
                            Log.v("FLArticleDAO", "error while saving sponsorises : "+e);
                        }
                        FLUtils.baseIsLocked = false;
                        return;
                    }
                }
            }
            
            // If the sponsorises table is absent, this ALTER raises SQLException, which is logged
            // below.
            sqlQuery = "ALTER TABLE sponsorises ";
            sqlQuery+= "ADD COLUMN emplacement TEXT ";
            db.execSQL(sqlQuery);

        } catch (SQLException e) {
            android.util.Log.v("QueriesLibrary", "error while patching database : "+e);
        } finally {
            if(queriesLibrary!=null) {
                if(cursor!=null) {
                    cursor.close();
                }
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    android.util.Log.v("QueriesLibrary", "error while patching database : "+e);
                }
            }
        }
        FLUtils.baseIsLocked = false;
    }
}
