/*
 * Carries an editor's id, name, logo, message and banner data, plus the pubActive and favorite
 * flags. All are plain fields with getters and setters and no checks. Strings start null, numbers
 * 0 and flags false until a setter runs.
 */
package galrolor.renlalor.renlalor.models;

/**
 * The editor (author) of a news, as read from the editors table.
 */
public class FLEditor {

    private int idEditor;
    private String name;
    private String logo;
    private String message;
    private String messageUrl;
    private String banner;
    private String bannerUrl;
    /**
     * Banner sizes are doubles that stay 0 until set, so any code that divides by them must check
     * for zero first.
     */
    private double bannerWidth;
    private double bannerHeight;
    private boolean pubActive;
    /**
     * Like every field here, this is only set by callers; the class never derives one field from
     * another.
     */
    private boolean favorite;

    public int getIdEditor() {
        return idEditor;
    }

    public void setIdEditor(int idEditor) {
        this.idEditor = idEditor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public double getBannerWidth() {
        return bannerWidth;
    }

    public void setBannerWidth(double bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public double getBannerHeight() {
        return bannerHeight;
    }

    public void setBannerHeight(double bannerHeight) {
        this.bannerHeight = bannerHeight;
    }

    public boolean isPubActive() {
        return pubActive;
    }

    public void setPubActive(boolean pubActive) {
        this.pubActive = pubActive;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
