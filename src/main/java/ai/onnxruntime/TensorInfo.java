package ai.onnxruntime;

/** ConverterFunction kind 3: the value as it is. */
public final class TensorInfo {
    public static Object a(String value) {
        return value;
    }
}
