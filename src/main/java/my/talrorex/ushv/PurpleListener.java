/*
 * Single-method callback whose performAction takes and returns nothing.
 */
package my.talrorex.ushv;

public interface PurpleListener
{
    void performAction();

}
