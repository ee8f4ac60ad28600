/*
 * Holds one sponsored item's title, content, image and link as plain fields, filled one by one
 * through setters with no checks. Each setter stores its argument as given, null included, and
 * each getter hands back that same value; every field stays null or 0 until it is set.
 */
package galrolor.renlalor.renlalor.models;

/**
 * A sponsored item, as read from the sponsorises table.
 */
public class FLSponsorise {

    private int idSponsorise;
    private String title;
    private String content;
    private String image;
    private String link;

    public void setIdSponsorise(int idSponsorise) {
        this.idSponsorise = idSponsorise;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
