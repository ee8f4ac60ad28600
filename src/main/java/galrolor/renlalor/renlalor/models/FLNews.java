/*
 * Holds one article's fields, its type, its colour components and its flags. It also owns an
 * FLEditor that is created with the news and filled in place. Three nested holder classes keep the
 * child views of a news row, a banner row and a source row in public fields set by the code that
 * builds the rows. Apart from the editor, fields start null, 0 or false until their setters run.
 */
package galrolor.renlalor.renlalor.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * An article as read from the news table, with its editor.
 */
public class FLNews {

    /**
     * Declared in the order of the stored type_video codes 0 to 5.
     */
    public enum FLNewsType {
        /**
         * Example: stored code 2 is FLNewsTypeYouTube and 5 is FLNewsTypeRenlaLor, so adding or
         * moving a constant changes the meaning of every stored code after it.
         */
        FLNewsTypeText,
        FLNewsTypePodcast,
        FLNewsTypeYouTube,
        FLNewsTypeDailymotion,
        FLNewsTypeVimeo,
        FLNewsTypeRenlaLor
    }

    private int idNews;
    private String title;
    /**
     * Null until setDate runs, so code that formats the date must allow for that.
     */
    private Date date;
    private String content;
    private String image;
    private double longitude;
    private double latitude;
    private String link;
    private String movieLink;
    /**
     * Null until set; a switch on a null enum throws NullPointerException, so set the type before
     * any switch on it.
     */
    private FLNewsType type;
    private String source;
    private String keyword;
    /**
     * red, green and blue are separate ints with no range check, and the class never combines them
     * into one colour.
     */
    private int red;
    private int green;
    private int blue;
    private boolean premium;
    private boolean aLaUne;
    private boolean read;
    /**
     * There is no setter, so the editor changes only through getEditor and each news keeps its own
     * instance.
     */
    private FLEditor editor = new FLEditor();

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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMovieLink() {
        return movieLink;
    }

    public void setMovieLink(String movieLink) {
        this.movieLink = movieLink;
    }

    public FLNewsType getType() {
        return type;
    }

    public void setType(FLNewsType type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isaLaUne() {
        return aLaUne;
    }

    public void setaLaUne(boolean aLaUne) {
        this.aLaUne = aLaUne;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Never null: a new news starts with an empty editor that the DAO fills.
     */
    public FLEditor getEditor() {
        return editor;
    }

    /**
     * Holder for a news row: each field refers to one child view of the row, assigned by whoever
     * inflates it and null until then.
     */
    public static class FLNewsViewHolder {
        public View newsTopView;
        public RelativeLayout newsResizableLayout;
        public View newsShadowView;
        public TextView newsKeywordsTextView;
        public RelativeLayout newsBackgroundCellView;
        public RelativeLayout newsTopVideoLayout;
        public ImageView newsTopImageView;
        public View newsTopClickableVideoView;
        public ImageView newsVideoImageView;
        public RelativeLayout newsImageContentLayout;
        public ImageView newsImageView;
        public ImageView newsVideoCellImageView;
        public LinearLayout newsContentLayout;
        public ImageView newsEditorImageView;
        public TextView newsEditorTextView;
        public RelativeLayout newsRightLayout;
        public TextView newsDateTextView;
        public TextView newsTitleTextView;
        public ImageView newsSignetImageView;
    }

    /**
     * Holder for a banner row's top view, shadow and content layout.
     */
    public static class FLBannerViewHolder {
        public View bannerTopView;
        public View bannerShadowView;
        public LinearLayout bannerContentLayout;
    }

    /**
     * Holder for a source widget row's views, including its text view.
     */
    public static class FLSourceViewHolder {
        public View sourceTopView;
        public RelativeLayout widgetSourceParentLayout;
        public View widgetSourceShadow;
        public RelativeLayout widgetSourceContentLayout;
        public TextView widgetSourceTextView;
    }
}
