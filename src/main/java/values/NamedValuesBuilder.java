/*
 * Three growable lists, created empty; final fixes each list, not what it holds.
 */
package values;

import java.util.ArrayList;

public final class NamedValuesBuilder {
    public final ArrayList<String> names = new ArrayList<>();
    public final ArrayList<Double> firstValues = new ArrayList<>();
    public final ArrayList<Double> secondValues = new ArrayList<>();
}
