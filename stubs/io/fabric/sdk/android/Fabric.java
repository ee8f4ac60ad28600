// Stand-in for io.fabric.sdk.android.Fabric: it accepts the kits it is given and starts none.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
