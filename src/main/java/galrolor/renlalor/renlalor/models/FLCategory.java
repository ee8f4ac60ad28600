/*
 * Holds a category's id, its name and a selected flag, with plain getters and setters that store
 * any value as given; the name is null and the flag false until set.
 */
package galrolor.renlalor.renlalor.models;

/**
 * A news category, as read from the categories table.
 */
public class FLCategory {

    private int idCategory;
    private String name;
    private boolean selected;

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
