package my.talrorex.ushv.lrc;

/**
 * Declared by the now-playing screens; not used yet.
 */
public class LyricContent {
}
