// Stand-in for the runtime helper of the IDE the app was written in (a host program, not rebuilt here):
// onCreate hands it the activity's context, and it does nothing with it.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
