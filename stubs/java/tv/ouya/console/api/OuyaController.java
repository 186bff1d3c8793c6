/* Stand-in for the OUYA console SDK's controller support: no console here, so nothing to set up. */
package tv.ouya.console.api;

import android.content.Context;

public class OuyaController {
    public static void init(Context context) {
    }

    public static void showCursor(boolean show) {
    }
}
