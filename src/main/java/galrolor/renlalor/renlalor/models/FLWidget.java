/*
 * Holds one timeline widget as its type and its position, both stored exactly as given. The nested
 * holder classes only group public view references for the traffic, weather, Ligatus and sponsored
 * widgets. None of them has any logic, so each of their fields stays null until the code that
 * builds that widget assigns it.
 */
package galrolor.renlalor.renlalor.models;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

/**
 * A timeline widget, as read from the widgets table.
 */
public class FLWidget {

    /**
     * Declared in the order of the stored widget_type codes 0 to 13. The three
     * SponsorisePriorite constants must stay next to each other in this order.
     */
    public enum FLWidgetType {
        /**
         * A constant's ordinal is its place in this list. For example, inserting a constant before
         * FLWidgetTypeLigatus1 would move it from 6 to 7 and shift every later constant the same
         * way.
         */
        FLWidgetTypeNews,
        FLWidgetTypeWeather,
        FLWidgetTypeTrafic,
        FLWidgetTypeTop3,
        FLWidgetTypeRadio,
        FLWidgetTypeSource,
        FLWidgetTypeLigatus1,
        FLWidgetTypeSponsorisePriorite1,
        FLWidgetTypeSponsorisePriorite2,
        FLWidgetTypeSponsorisePriorite3,
        FLWidgetTypeLigatus2,
        FLWidgetTypeLigatus3,
        FLWidgetTypeLigatus4,
        FLWidgetTypeLigatus5
    }

    /**
     * Null until setType is called; nothing here gives it a default.
     */
    private FLWidgetType type;
    /**
     * Any int is accepted as given; nothing here checks it for a range or for uniqueness.
     */
    private int position;

    public FLWidgetType getType() {
        return type;
    }

    public void setType(FLWidgetType type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public static class FLTrafficViewHolder {
        public View widgetTrafficTopView;
        public RelativeLayout widgetTrafficContentLayout;
        public View widgetTrafficShadowView;
        public RelativeLayout widgetTrafficMapParent;
        public View widgetTrafficClickableView;
    }

    public static class FLWeatherViewHolder {
        public View widgetMeteoTopView;
        public View widgetMeteoShadow;
        public RelativeLayout widgetMeteoContentLayout;
        /**
         * Typed as the app's own video view class rather than a plain View.
         */
        public FLMeteoVideoView widgetMeteoView;
    }

    public static class FLLigatusViewHolder {
        public View widgetLigatusShadow;
        public RelativeLayout widgetLigatusLayout;
        public RelativeLayout widgetLigatusContentLayout;
        /**
         * The Ligatus widget's content is shown in a WebView inside its content layout.
         */
        public WebView widgetLigatusWebView;
    }

    public static class FLSponsoriseViewHolder {
        public TextView sponsoriseTitleTextView;
        public ImageView sponsoriseImageView;
        public LinearLayout sponsoriseBackgroundCellView;
        public RelativeLayout sponsoriseResizableLayout;
    }
}
