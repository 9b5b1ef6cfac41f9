// Stand-in for Google Fit (Google Play services Fitness API: client connection, History API data
// points, Sessions API), which is not on the class path: keeps what it is sent, in memory.
package stubs.googlefit;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleFit {

    public static final String TYPE_WEIGHT = "com.google.weight";
    public static final String TYPE_HEIGHT = "com.google.height";
    public static final String ACTIVITY_STRENGTH_TRAINING = "strength_training";

    /** One data point or session that was sent. */
    public static final class Record {
        public final String type;
        public final String name;
        public final long start;
        public final long end;
        public final Double value;

        Record(String type, String name, long start, long end, Double value) {
            this.type = type;
            this.name = name;
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }

    public static final List<Record> SENT = Collections.synchronizedList(new ArrayList<Record>());

    public static void connect(Context context) {
    }

    public static void insertData(String dataType, long start, long end, Double value) {
        SENT.add(new Record(dataType, null, start, end, value));
    }

    public static void insertSession(String name, String activity, long start, long end) {
        SENT.add(new Record(activity, name, start, end, null));
    }
}
