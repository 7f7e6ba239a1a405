package dadb;

/** ConverterFunction's default kind: the value as it is. */
public final class MessageQueue {
    public static Object O(Integer value) {
        return value;
    }
}
