/*
 * Stand-in for androidx.renderscript's RenderScript (no Maven artifact; it came with the SDK's
 * build tools). A context handle only: the work is done on the CPU by ScriptIntrinsicBlur.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
