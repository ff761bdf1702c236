/*
 * Holds two public int arrays of attribute resource ids, shared as constants by other code.
 */
package app.attrs;

public abstract class AttrIds {
    public static final int[] attrIdsShort = {2130903691, 2130904124};
    public static final int[] attrIdsLong = {
        16842931,
        2130903703,
        2130903704,
        2130903705,
        2130903754,
        2130903764,
        2130903765
    };
}
