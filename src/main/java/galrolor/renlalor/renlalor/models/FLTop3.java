/*
 * Holds one entry of the top 3 widget: a news id, its title and whether it has been read, each
 * stored as given by its setter. The nested holder only groups public references to that widget's
 * views and has no logic of its own.
 */
package galrolor.renlalor.renlalor.models;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * An entry of the top 3 widget, as read from the top3 table.
 */
public class FLTop3 {

    private int idNews;
    private String title;
    /**
     * False until setRead(true) is called; nothing in this class derives it from the id.
     */
    private boolean read;

    public int getIdNews() {
        return idNews;
    }

    public void setIdNews(int idNews) {
        this.idNews = idNews;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Every field stays null until the code that builds the widget's views assigns it.
     */
    public static class FLTop3ViewHolder {
        public View widgetTopTop3View;
        public RelativeLayout widgetTop3Layout;
        public View widgetTop3ShadowView;
        public LinearLayout widgetTop3ParentLayout;
        public LinearLayout widgetTop3ContentLayout;
    }
}
