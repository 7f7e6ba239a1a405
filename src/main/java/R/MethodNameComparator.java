/*
 * Orders reflective Method objects by name alone.
 */
package R;

import java.lang.reflect.Method;
import java.util.Comparator;

public final class MethodNameComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object method1, Object method2) {
        Method m1 = (Method) method1;
        Method m2 = (Method) method2;
        // Overloads with the same name compare as equal; a non-Method argument throws
        // ClassCastException.
        return m1.getName().compareTo(m2.getName());
    }
}
