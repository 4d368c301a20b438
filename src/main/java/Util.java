/*
 * Small shared helpers: the image-by-level flag grid read from /res/cfg, index wrapping, and the
 * geometry that units and the camera use. Rects are int[] {left, top, right, bottom} in world
 * pixels, half open (right and bottom are outside). Angles are degrees 0..359 with 0 pointing to
 * +x and 90 to +y (down the screen). CLDC has no trigonometry, so readTables loads a table of
 * sin(0..90 degrees) * 1024 that angle and projectX/projectY work from.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Util {
    /** sin(d) * 1024 for d = 0..90. */
    private static short[] sines;

    /** Reads a grid of n bits packed into (n + 31) / 32 ints. */
    public static int[] readFlags(DataInputStream in, int n) throws IOException {
        int[] flags = new int[(n + 31) / 32];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readInt();
        }
        return flags;
    }

    public static boolean isFlagSet(int[] flags, int bit) {
        return ((flags[bit >> 5] >>> (bit & 31)) & 1) != 0;
    }

    /** Reads a u16 count and then that many shorts: the sine table. */
    public static void readTables(DataInputStream in) throws IOException {
        sines = new short[in.readUnsignedShort()];
        for (int i = 0; i < sines.length; i++) {
            sines[i] = in.readShort();
        }
    }

    /** i wrapped into 0..n-1 (0 when n <= 0). */
    public static int wrap(int i, int n) {
        return n <= 0 ? 0 : ((i % n) + n) % n;
    }

    /** i wrapped into lo..hi-1. */
    public static int wrapRange(int i, int lo, int hi) {
        return lo + wrap(i - lo, hi - lo);
    }

    public static boolean containsPoint(int[] r, int x, int y) {
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    /** True when inner lies wholly inside outer. */
    public static boolean encloses(int[] outer, int[] inner) {
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Euclidean length of (dx, dy), rounded. */
    public static int distance(int dx, int dy) {
        return (int) (Math.sqrt((double) dx * dx + (double) dy * dy) + 0.5);
    }

    /**
     * Direction of (dx, dy) in degrees 0..359. With screen true, +y is down (90 points down the
     * screen); otherwise +y is up. The arcsine of the smaller component over the length is found
     * by a binary search in the sine table, where the table is steep (0..45 degrees).
     */
    public static int angle(int dx, int dy, boolean screen) {
        if (!screen) {
            dy = -dy;
        }
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int len = distance(dx, dy);
        if (len == 0) {
            return 0;
        }
        int ratio = (ax < ay ? ax : ay) * 1024 / len;
        int lo = 0;
        int hi = 45;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (sines[mid] < ratio) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (lo > 0 && ratio - sines[lo - 1] < sines[lo] - ratio) {
            lo--;
        }
        int a = ay <= ax ? lo : 90 - lo;
        if (dx < 0) {
            a = 180 - a;
        }
        return dy < 0 ? (360 - a) % 360 : a;
    }

    /** sin(d) * 1024 for any whole degree d. */
    private static int sin(int d) {
        d = wrap(d, 360);
        if (d <= 90) {
            return sines[d];
        }
        if (d <= 180) {
            return sines[180 - d];
        }
        return d <= 270 ? -sines[d - 180] : -sines[360 - d];
    }

    /** The x part of speed (1/256 px a frame) along angle, in px a frame, rounded. */
    public static int projectX(int speed, int angle) {
        return scale(speed * sin(angle + 90));
    }

    public static int projectY(int speed, int angle) {
        return scale(speed * sin(angle));
    }

    /** v / (1024 * 256), rounded half away from zero. */
    private static int scale(int v) {
        return v >= 0 ? (v + (1 << 17)) >> 18 : -((-v + (1 << 17)) >> 18);
    }
}
