/*
 * Declares two constant int arrays, of two and seventeen entries, as public static fields readable
 * without an instance.
 */
package app.storage;

public final class AttrIds {

    /**
     * final fixes only the array reference, not its elements.
     */
    public static final int[] primaryAttrs = {
        2130968699,
        2130968700
    };

    public static final int[] secondaryAttrs = {
        2130968869,
        2130968980,
        2130968981,
        2130968982,
        2130968983,
        2130968984,
        2130968985,
        2130968986,
        2130968987,
        2130968988,
        2130969285,
        2130969286,
        2130969287,
        2130969288,
        2130969289,
        2130969353,
        2130969354
    };
}
