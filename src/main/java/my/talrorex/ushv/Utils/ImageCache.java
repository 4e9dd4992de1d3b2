package my.talrorex.ushv.Utils;

/**
 * The application's image cache. Nothing is stored in it yet.
 */
public class ImageCache {
}
