/*
 * Stand-in for androidx.renderscript's ScriptIntrinsicBlur (no Maven artifact): a Gaussian blur
 * of the given radius (at most 25) over each byte channel of the input, done on the CPU in two
 * separable passes, with the edges clamped.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is kept here. In androidx.renderscript, setRadius throws
     * RSIllegalArgumentException unless 0 < radius <= 25, so values this stub accepts can fail
     * there.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;

        int w = input.width, h = input.height;
        float[] pass = new float[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int sx = Math.min(Math.max(x + k, 0), w - 1);
                        v += kernel[k + r] * (input.data[(y * w + sx) * 4 + c] & 0xFF);
                    }
                    pass[(y * w + x) * 4 + c] = v;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int sy = Math.min(Math.max(y + k, 0), h - 1);
                        v += kernel[k + r] * pass[(sy * w + x) * 4 + c];
                    }
                    output.data[(y * w + x) * 4 + c] = (byte) Math.min(255, Math.round(v));
                }
            }
        }
    }
}
