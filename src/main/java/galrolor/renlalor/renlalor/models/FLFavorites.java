package galrolor.renlalor.renlalor.models;

/**
 * A favorite editor id, as received at sign-in.
 */
public class FLFavorites {

    private int idEditor;

    public FLFavorites(int idEditor) {
        this.idEditor = idEditor;
    }
}
