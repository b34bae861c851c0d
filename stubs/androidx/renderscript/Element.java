/*
 * Stand-in for androidx.renderscript's Element (no Maven artifact): only the 4 x 8-bit pixel
 * element that bitmaps of ARGB_8888 hold.
 */
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
