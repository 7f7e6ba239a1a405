package R;

import ai.onnxruntime.TensorInfo;

import com.fenvevia.monitor.PlaybackActivity;

import dadb.MessageQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Behaviour is fixed by kind. Kinds 0 and 1 ignore the input and return a new TreeMap in
 * descending key order; kind 2 returns a new empty ArrayList.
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
                Integer mk = (Integer) obj;
                int[][] gridPos = PlaybackActivity.GRID_POSITIONS;
                return new TreeMap(Collections.reverseOrder());
            case 1:
                Integer aLong = (Integer) obj;
                int[][] gridPos2 = PlaybackActivity.GRID_POSITIONS;
                return new TreeMap(Collections.reverseOrder());
            case 2:
                Integer aLong2 = (Integer) obj;
                int[][] gridPos3 = PlaybackActivity.GRID_POSITIONS;
                return new ArrayList();
            case 3:
                // Kind 3 needs a String, other kinds an Integer; a wrong type throws
                // ClassCastException.
                return TensorInfo.a((String) obj);
            default:
                return MessageQueue.O((Integer) obj);
        }
    }
}
