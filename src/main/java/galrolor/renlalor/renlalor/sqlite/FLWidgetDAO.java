/*
 * Keeps a table of widget placement rules: one method replaces every row with rows built from a
 * JSON array, the other reads back the widgets that apply to a category at the current time and
 * weekday. Both methods call FLUtils.lockBase, open a QueriesLibrary helper, and run their
 * statements between an explicit BEGIN and COMMIT. They then close the helper in a finally block
 * and set FLUtils.baseIsLocked back to false.
 */
package galrolor.renlalor.renlalor.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLWidgetDAO {

    /**
     * A null or empty array returns before the lock is taken, so the rows already stored stay in
     * place.
     */
    public static void saveWidgets(Context context, JSONArray widgetsJSONArray) {
        if(widgetsJSONArray == null || widgetsJSONArray.length() == 0) {
            return;
        }
        QueriesLibrary queriesLibrary = null;
        try {
			FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            SQLiteDatabase db = queriesLibrary.getWritableDatabase();
            // The delete and every insert belong to one transaction, which is committed only after
            // the loop ends.
            db.execSQL("BEGIN;");
            String sqlQuery = "DELETE FROM widgets ";
            db.execSQL(sqlQuery);
            sqlQuery = "INSERT INTO widgets (";
            sqlQuery+= "widget_type, ";
            sqlQuery+= "category_id, ";
            sqlQuery+= "position, ";
            sqlQuery+= "start_time, ";
            sqlQuery+= "end_time, ";
            sqlQuery+= "day ";
            sqlQuery+= ") VALUES (?, ?, ?, ?, ?, ?)";
            // Each element has its own try block, so an element that cannot be read or inserted is
            // skipped and the loop goes on to the next one.
            for(int i=0; i<widgetsJSONArray.length(); i++) {
                try {
                    JSONObject widgetJSON = widgetsJSONArray.getJSONObject(i);
                    ArrayList<String> valuesArray = new ArrayList<>();
                    // The JSON keys type, category, position, start, end and day fill the six
                    // placeholders in the same order as the column list.
                    valuesArray.add(FLUtils.getStringValueFromJSON(widgetJSON, "type"));
                    valuesArray.add(FLUtils.getStringValueFromJSON(widgetJSON, "category"));
                    valuesArray.add(FLUtils.getStringValueFromJSON(widgetJSON, "position"));
                    valuesArray.add(FLUtils.getStringValueFromJSON(widgetJSON, "start"));
                    valuesArray.add(FLUtils.getStringValueFromJSON(widgetJSON, "end"));
                    valuesArray.add(FLUtils.getStringValueFromJSON(widgetJSON, "day"));
                    String[] values = new String[valuesArray.size()];
                    values = valuesArray.toArray(values);
                    db.execSQL(sqlQuery, values);
                } catch (Exception e) {
                }
            }
            db.execSQL("COMMIT;");
        } catch (SQLException e) {
            android.util.Log.v("FLWidgetDAO", "error while saving widget : "+e);
        } finally {
            if(queriesLibrary!=null) {
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    android.util.Log.v("FLWidgetDAO", "error while saving widget : "+e);
                }
            }
        }
		// Clears the flag set by FLUtils.lockBase once the helper has been closed.
		FLUtils.baseIsLocked = false;
    }

    /**
     * Returns the matching widgets in ascending stored position, keeping only those whose
     * zero-based position is greater than offset; the list is empty when nothing matches or the
     * query fails.
     */
    public static ArrayList<FLWidget> widgetsForCategory(Context context, int categoryId, int offset) {
        ArrayList<FLWidget> widgets = new ArrayList<>();
        Cursor cursor = null;
        QueriesLibrary queriesLibrary = null;
        try {
			FLUtils.lockBase();
            queriesLibrary = new QueriesLibrary(context);
            SQLiteDatabase db = queriesLibrary.getWritableDatabase();
            db.execSQL("BEGIN;");
            // A null widget_type reads as 0, which maps to news. A null position reads as 1, and
            // subtracting one turns it into index 0, so stored position 3 becomes 2.
            String sqlQuery = "SELECT COALESCE(widget_type, 0), ";
            sqlQuery += "COALESCE(position, 1) - 1 ";
            sqlQuery += "FROM widgets ";
            // Category 0 matches rows with category -2 or 0. Any other category also matches -1,
            // so -2 rows apply to every category and -1 rows apply to every non-zero one.
            if(categoryId == 0) {
                sqlQuery += "WHERE category_id IN (-2, ?) ";
            } else {
                sqlQuery += "WHERE category_id IN (-2, -1, ?) ";
            }
            // The times are compared as strings with the current "HH:mm" value, so 09:30 falls
            // inside a 08:00 to 12:00 window.
            sqlQuery += "AND start_time <= ? ";
            sqlQuery += "AND end_time >= ? ";
            // A day value of -1 matches every weekday.
            sqlQuery += "AND day IN (-1, ?) ";
            sqlQuery += "ORDER BY position ASC ";
        
            String[] values = new String[4];
            // The "u" pattern gives 1 for Monday through 7 for Sunday. The decrement maps this to
            // 0 through 6, and dayOfWeek stays 0 if parsing fails.
            SimpleDateFormat sdf = new SimpleDateFormat("u", Locale.FRANCE);
            String day = sdf.format(new Date());
            int dayOfWeek = 0;
            try {
                dayOfWeek = Integer.parseInt(day);
                dayOfWeek--;
            } catch(Exception e) {}

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.FRANCE);
            String time = dateFormat.format(new Date());


            // The values follow the placeholder order: category, the current time twice, then the
            // weekday.
            values[0] = String.valueOf(categoryId);
            values[1] = time;
            values[2] = time;
            values[3] = String.valueOf(dayOfWeek);
            
            cursor = db.rawQuery(sqlQuery, values);

            while (cursor.moveToNext()) {
                // The comparison is strict. With offset 0, a row stored at position 1 (index 0) is
                // dropped; with offset 2, only indexes 3 and up are kept.
                if(cursor.getInt(1) > offset) {
                    FLWidget widget = new FLWidget();
                    
                    int type = cursor.getInt(0);
                    // Codes 0 to 13 each select one type, and any other code falls back to news.
                    switch(type) {
                        case 0:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeNews);
                            break;
                        case 1:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeWeather);
                            break;
                        case 2:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeTrafic);
                            break;
                        case 3:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeTop3);
                            break;
                        case 4:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeRadio);
                            break;
                        case 5:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSource);
                            break;
                        case 6:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus1);
                            break;
                        case 7:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite1);
                            break;
                        case 8:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite2);
                            break;
                        case 9:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite3);
                            break;
                        case 10:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus2);
                            break;
                        case 11:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus3);
                            break;
                        case 12:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus4);
                            break;
                        case 13:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeLigatus5);
                            break;
                        default:
                            widget.setType(FLWidget.FLWidgetType.FLWidgetTypeNews);
                            break;
                    }
                    // Stores the zero-based index, not the raw position from the table.
                    widget.setPosition(cursor.getInt(1));

                    widgets.add(widget);
                }
            }
            
            // Ends the transaction opened before the query.
            db.execSQL("COMMIT;");
        } catch (SQLException e) {
            android.util.Log.v("FLWidgetDAO", "error while getting widgets : "+e);
        } finally {
            if(queriesLibrary!=null) {
                // The cursor can only exist once the helper has been created, so checking it
                // inside this branch covers every case.
                if(cursor!=null) {
                    cursor.close();
                }
                try {
                    queriesLibrary.close();
                } catch (Exception e) {
                    android.util.Log.v("FLWidgetDAO", "error while getting widgets : "+e);
                }
            }
        }
        
		FLUtils.baseIsLocked = false;
        return widgets;
    }
    
}
