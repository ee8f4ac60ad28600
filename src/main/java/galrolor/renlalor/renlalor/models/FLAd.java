package galrolor.renlalor.renlalor.models;

/**
 * Marks an ad row in the timeline list; it carries no data.
 */
public class FLAd {
}
