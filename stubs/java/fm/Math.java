// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

public class Math {
    public static int min(int a, int b) {
        return java.lang.Math.min(a, b);
    }

    public static long min(long a, long b) {
        return java.lang.Math.min(a, b);
    }

    public static long max(long a, long b) {
        return java.lang.Math.max(a, b);
    }

    public static double pow(double a, double b) {
        return java.lang.Math.pow(a, b);
    }
}
