/*
 * Stores a weather payload received as JSON in four SQLite tables, and reads it back as one
 * FLWeather object holding hourly and daily FLForecast lists. Both static methods follow the same
 * order: wait on the application lock through FLUtils.lockBase, open a QueriesLibrary helper, run
 * their statements between an explicit BEGIN and COMMIT, then close the helper and clear
 * FLUtils.baseIsLocked. Picto identifiers link the tables: the picto_id of weather_hours is
 * matched against id_picto, while the picto_id of weather_days is matched against the owm column.
 */
package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLWeatherDAO {

    /**
     * Writes one payload in a single transaction. The summary fields go into weather, then each
     * array under "pictos", "hours" and "days" is upserted row by row. A missing or null array key
     * is skipped without error. Any exception, including a malformed array element, is logged, and
     * the COMMIT line is not reached.
     */
    public static void saveWeather(Context context, JSONObject json) {

        QueriesLibrary dbHelper = null;
        try {

            // attente de la libération du verrou applicatif sur la base de données

            FLUtils.lockBase();

            dbHelper = new QueriesLibrary(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The transaction is opened with raw SQL, so every statement below is committed
            // together by the COMMIT at the end.
            db.execSQL("BEGIN;");

            // mise à jour de la météo

            String sql = "UPDATE weather SET ";
            // The UPDATE has no WHERE clause, so it rewrites these six columns in every row of
            // weather. It inserts nothing, so a table without rows stays empty.
            sql += "uv = ?, ";
            sql += "visibility = ?, ";
            sql += "wind = ?, ";
            sql += "direction = ?, ";
            sql += "sunup = ?, ";
            sql += "sundown = ? ";

            // Values are bound by position, so the order of these adds must match the order of the
            // columns named in the SQL above.
            ArrayList<String> argsArray = new ArrayList<>();
            argsArray.add(FLUtils.getStringValueFromJSON(json, "uv"));
            argsArray.add(FLUtils.getStringValueFromJSON(json, "visibility"));
            argsArray.add(FLUtils.getStringValueFromJSON(json, "wind"));
            argsArray.add(FLUtils.getStringValueFromJSON(json, "direction"));
            argsArray.add(FLUtils.getStringValueFromJSON(json, "sunup"));
            argsArray.add(FLUtils.getStringValueFromJSON(json, "sundown"));
            String[] args = new String[argsArray.size()];
            args = argsArray.toArray(args);

            db.execSQL(sql, args);

            // mise à jour des pictos

            sql = "INSERT OR REPLACE INTO weather_pictos (";
            sql += "id_picto, ";
            sql += "animation, ";
            sql += "image, ";
            sql += "owm, ";
            sql += "red, ";
            sql += "green, ";
            sql += "blue, ";
            sql += "condition, ";
            sql += "show_humidity ";
            sql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // With INSERT OR REPLACE, a row that collides with an existing one on a unique key
            // replaces it instead of failing, so resending a picto overwrites it.
            if (json.has("pictos")) {

                JSONArray jsonArray = FLUtils.getJSONArrayFromJSON(json, "pictos");
                if (jsonArray != null) {

                    for (int i=0;i<jsonArray.length();i++) {

                        JSONObject pictoJSON = jsonArray.getJSONObject(i);

                        argsArray = new ArrayList<>();
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "id"));
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "animation"));
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "image"));
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "owm"));
                        // The JSON keys "r", "v" and "b" fill the red, green and blue columns, in
                        // that order.
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "r"));
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "v"));
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "b"));
                        argsArray.add(FLUtils.getStringValueFromJSON(pictoJSON, "condition"));
                        // show_humidity is stored as the string "1" or "0". The read path turns it
                        // back into a boolean by comparing it with 1.
                        argsArray.add(FLUtils.getBooleanValueFromJSON(pictoJSON, "show_humidity") ? "1" : "0");
                        args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        db.execSQL(sql, args);

                    }

                }

            }

            // mise à jour des hours

            sql = "INSERT OR REPLACE INTO weather_hours (";
            sql += "id_hour, ";
            sql += "picto_id, ";
            sql += "temperature, ";
            sql += "humidity ";
            sql += ") VALUES (?, ?, ?, ?)";

            // Hours and days share the same four-column shape: "temp" goes to temperature and
            // "picto" goes to picto_id.
            if (json.has("hours")) {

                JSONArray jsonArray = FLUtils.getJSONArrayFromJSON(json, "hours");
                if (jsonArray != null) {

                    for (int i=0;i<jsonArray.length();i++) {

                        JSONObject hourJSON = jsonArray.getJSONObject(i);

                        argsArray = new ArrayList<>();
                        argsArray.add(FLUtils.getStringValueFromJSON(hourJSON, "id"));
                        argsArray.add(FLUtils.getStringValueFromJSON(hourJSON, "picto"));
                        argsArray.add(FLUtils.getStringValueFromJSON(hourJSON, "temp"));
                        argsArray.add(FLUtils.getStringValueFromJSON(hourJSON, "humidity"));

                        args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        db.execSQL(sql, args);

                    }

                }

            }

            // mise à jour des days

            sql = "INSERT OR REPLACE INTO weather_days (";
            sql += "id_day, ";
            sql += "picto_id, ";
            sql += "temperature, ";
            sql += "humidity ";
            sql += ") VALUES (?, ?, ?, ?)";

            if (json.has("days")) {

                JSONArray jsonArray = FLUtils.getJSONArrayFromJSON(json, "days");
                if (jsonArray != null) {

                    for (int i=0;i<jsonArray.length();i++) {

                        JSONObject dayJSON = jsonArray.getJSONObject(i);

                        argsArray = new ArrayList<>();
                        argsArray.add(FLUtils.getStringValueFromJSON(dayJSON, "id"));
                        argsArray.add(FLUtils.getStringValueFromJSON(dayJSON, "picto"));
                        argsArray.add(FLUtils.getStringValueFromJSON(dayJSON, "temp"));
                        argsArray.add(FLUtils.getStringValueFromJSON(dayJSON, "humidity"));
                        args = new String[argsArray.size()];
                        args = argsArray.toArray(args);

                        db.execSQL(sql, args);

                    }

                }

            }

            // Reached only when every statement above succeeded.
            db.execSQL("COMMIT;");

        } catch (Exception e) {

            // Errors are logged at verbose level and swallowed, so callers get no signal that the
            // save failed.
            Log.v("FLWeatherDAO", "error while updating database : " + e);

        } finally {

            if (dbHelper != null) {

                try {

                    dbHelper.close();

                } catch (Exception e) {

                    Log.v("FLWeatherDAO", "error while updating database : " + e);

                }

            }

        }

        // Clears the same flag the read path clears, after the helper has been closed.
        FLUtils.baseIsLocked = false;

    }

    /**
     * Builds an FLWeather for the current local hour. One joined row from weather gives the
     * summary and the current picto. Then all hours from now onward, and every stored day, are
     * appended as FLForecast items. weatherObject is created only by the first query's loop, so
     * the two later loops add to the object built there.
     */
    public static FLWeather weather(Context context) {

        FLWeather weatherObject = null;

        QueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {

            // attente de la libération du verrou applicatif sur la base de données

            FLUtils.lockBase();

            dbHelper = new QueriesLibrary(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            db.execSQL("BEGIN;");

            // Pattern "H" gives the hour of day from 0 to 23 in the default time zone, without a
            // leading zero: 9 at 09:40 and 14 at 14:05. That string keys both hour queries.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H");
            String currentHour = simpleDateFormat.format(new Date());

            // The LEFT JOINs keep the weather row even when no hour or picto row matches. COALESCE
            // then supplies 0, an empty string or 255 for each missing column.
            String sql = "SELECT COALESCE(temperature, 0), ";
            sql += "COALESCE(humidity, 0), ";
            sql += "COALESCE(uv, 0), ";
            sql += "COALESCE(visibility, 0.0), ";
            sql += "COALESCE(wind, 0), ";
            sql += "COALESCE(direction, ''), ";
            sql += "COALESCE(red, 255.0), ";
            sql += "COALESCE(green, 255.0), ";
            sql += "COALESCE(blue, 255.0), ";
            sql += "COALESCE(animation, ''), ";
            sql += "COALESCE(image, ''), ";
            sql += "COALESCE(condition, ''), ";
            sql += "COALESCE(sunup, ''), ";
            sql += "COALESCE(sundown, '') ";
            sql += "FROM weather ";
            sql += "LEFT JOIN weather_hours ";
            // The join condition does not reference weather, so each weather row pairs with the
            // hour row whose id_hour equals the current hour.
            sql += "ON (weather_hours.id_hour = ?) ";
            sql += "LEFT JOIN weather_pictos ";
            sql += "ON (weather_hours.picto_id = weather_pictos.id_picto) ";
            String[] args = new String[]{currentHour};
            cursor = db.rawQuery(sql, args);
            // If weather holds several rows, each pass replaces weatherObject, and the last row
            // wins.
            while (cursor.moveToNext()) {

                weatherObject = new FLWeather();
                weatherObject.setTemperature(cursor.getDouble(0));
                weatherObject.setHumidity(cursor.getDouble(1));
                weatherObject.setUv(cursor.getInt(2));
                weatherObject.setVisibility(cursor.getDouble(3));
                weatherObject.setWind(cursor.getInt(4));
                weatherObject.setDirection(cursor.getString(5));
                // The colour columns default to 255.0 and are read with getInt, so a missing picto
                // yields 255 for each channel.
                weatherObject.setRed(cursor.getInt(6));
                weatherObject.setGreen(cursor.getInt(7));
                weatherObject.setBlue(cursor.getInt(8));
                weatherObject.setAnimation(cursor.getString(9));
                weatherObject.setImage(cursor.getString(10));
                weatherObject.setCondition(cursor.getString(11));
                weatherObject.setSunup(cursor.getString(12));
                weatherObject.setSundown(cursor.getString(13));

            }

            // The cursor is closed and nulled before reuse, so the finally block closes only one
            // that is still open.
            cursor.close();
            cursor = null;

            // hours

            sql = "SELECT COALESCE(id_hour, 0), ";
            sql += "COALESCE(image, ''), ";
            sql += "COALESCE(temperature, 0), ";
            sql += "COALESCE(humidity, 0), ";
            sql += "COALESCE(show_humidity, 0) ";
            sql += "FROM weather_hours ";
            sql += "LEFT JOIN weather_pictos ";
            sql += "ON (weather_hours.picto_id = weather_pictos.id_picto) ";
            // Only hours at or after the current one are returned, in ascending order. At 14:05,
            // rows with id_hour from 14 up to the highest stored id come back.
            sql += "WHERE id_hour >= ? ";
            sql += "ORDER BY id_hour ASC ";
            args = new String[]{currentHour};
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {

                FLForecast hourObject = new FLForecast();
                hourObject.setIdForecast(cursor.getInt(0));
                hourObject.setImage(cursor.getString(1));
                hourObject.setTemperature(cursor.getInt(2));
                hourObject.setHumidity(cursor.getInt(3));
                // show_humidity becomes true only for the stored value 1. A 0, a null coalesced to
                // 0, or any other number gives false.
                hourObject.setShowHumidity(cursor.getInt(4) == 1);
                weatherObject.getHours().add(hourObject);

            }

            cursor.close();
            cursor = null;

            // days

            sql = "SELECT COALESCE(id_day, 0), ";
            sql += "COALESCE(image, ''), ";
            sql += "COALESCE(temperature, 0), ";
            sql += "COALESCE(humidity, 0), ";
            sql += "COALESCE(show_humidity, 0) ";
            sql += "FROM weather_days ";
            sql += "LEFT JOIN weather_pictos ";
            // Days match weather_pictos on owm, not on id_picto as hours do. A day's picto value
            // must therefore equal a picto's owm field to get its image and humidity flag.
            sql += "ON (weather_days.picto_id = weather_pictos.owm) ";
            sql += "ORDER BY id_day ASC ";
            // No hour filter applies here: every stored day is listed in id_day order.
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {

                FLForecast dayObject = new FLForecast();
                dayObject.setIdForecast(cursor.getInt(0));
                dayObject.setImage(cursor.getString(1));
                dayObject.setTemperature(cursor.getInt(2));
                dayObject.setHumidity(cursor.getInt(3));
                dayObject.setShowHumidity(cursor.getInt(4) == 1);
                weatherObject.getDays().add(dayObject);

            }

            // The last cursor is still open at this point and is closed in the finally block.
            db.execSQL("COMMIT;");

        } catch (SQLException e) {

            // Only SQLException is caught. Any other exception leaves the method after the finally
            // block runs.
            Log.v("FLWeatherDAO", "error while getting weather : " + e);

        } finally {

            if (dbHelper != null) {

                // The cursor is closed only inside the dbHelper check. That check holds whenever a
                // cursor was opened, because the helper is created first.
                if (cursor != null) {

                    cursor.close();
                    cursor = null;

                }

                try {

                    dbHelper.close();

                } catch (Exception e) {

                    Log.v("FLWeatherDAO", "error while updating database : " + e);

                }

            }

            // Here the flag is reset in finally, so it is cleared even when a query throws.
            FLUtils.baseIsLocked = false;

        }

        // Null when weather holds no row, or when a SQLException stops the first query.
        return weatherObject;

    }

}
