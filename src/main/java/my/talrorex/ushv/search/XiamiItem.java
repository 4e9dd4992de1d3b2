/*
 * Declares an empty class with no fields or methods.
 */
package my.talrorex.ushv.search;

public class XiamiItem {
}
