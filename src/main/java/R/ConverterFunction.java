package R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Behaviour is fixed by kind. Kinds 0 and 1 ignore the input and return a new TreeMap in
 * descending key order; kind 2 returns a new empty ArrayList; other kinds return the input.
 */
public final class ConverterFunction implements Function {
    public final int kind;

    public ConverterFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
            case 1:
                return new TreeMap(Collections.reverseOrder());
            case 2:
                return new ArrayList();
            case 3:
                // Kind 3 takes a String, the others an Integer; a wrong type throws
                // ClassCastException.
                return (String) obj;
            default:
                return (Integer) obj;
        }
    }
}
