package my.talrorex.ushv.lrc;

/**
 * Declared by the now-playing screen; not used yet.
 */
public class LyricView {
}
