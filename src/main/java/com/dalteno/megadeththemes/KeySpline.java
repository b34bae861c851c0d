package com.dalteno.megadeththemes;

/**
 * Cubic Bezier easing from (0,0) to (1,1) with the control points (x1,y1) and (x2,y2), as a key
 * spline: get(x) solves the curve for x and returns its y.
 */
class KeySpline {

    private final double x1, y1, x2, y2;

    KeySpline(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    float get(float x) {
        if (x <= 0f) return 0f;
        if (x >= 1f) return 1f;
        return (float) bezier(solveT(x), y1, y2);
    }

    /**
     * One coordinate of the curve at parameter t, for the control values a and b.
     */
    private double bezier(double t, double a, double b) {
        double u = 1 - t;
        return 3 * u * u * t * a + 3 * u * t * t * b + t * t * t;
    }

    /**
     * Finds the t whose x is the given x. Newton's method first, then bisection, which always
     * converges because x grows with t while x1 and x2 lie in 0..1.
     */
    private double solveT(double x) {
        double t = x;
        for (int i = 0; i < 8; i++) {
            double error = bezier(t, x1, x2) - x;
            if (Math.abs(error) < 1e-7) return t;
            double u = 1 - t;
            double slope = 3 * u * u * x1 + 6 * u * t * (x2 - x1) + 3 * t * t * (1 - x2);
            if (Math.abs(slope) < 1e-6) break;
            t -= error / slope;
        }
        double low = 0, high = 1;
        t = x;
        while (high - low > 1e-7) {
            if (bezier(t, x1, x2) < x) low = t;
            else high = t;
            t = (low + high) / 2;
        }
        return t;
    }
}
