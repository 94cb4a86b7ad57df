// Stand-in for the host's net.minecraft.util.Mth: holds only what the mod uses.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float HALF_PI = (float) (Math.PI / 2.0);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    public static float degreesDifference(float from, float to) {
        return wrapDegrees(to - from);
    }

    public static float approach(float value, float target, float step) {
        return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
    }

    public static int nextInt(net.minecraft.util.RandomSource random, int min, int max) {
        return min >= max ? min : random.nextInt(max - min + 1) + min;
    }

    public static float nextFloat(net.minecraft.util.RandomSource random, float min, float max) {
        return min >= max ? min : random.nextFloat() * (max - min) + min;
    }

    public static double nextDouble(net.minecraft.util.RandomSource random, double min, double max) {
        return min >= max ? min : random.nextDouble() * (max - min) + min;
    }

    public static float abs(float value) {
        return Math.abs(value);
    }

    public static int abs(int value) {
        return Math.abs(value);
    }

    public static double square(double value) {
        return value * value;
    }

    public static float square(float value) {
        return value * value;
    }

    public static double frac(double value) {
        return value - Math.floor(value);
    }

    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    public static int color(float r, float g, float b) {
        return color(Math.round(r * 255.0F), Math.round(g * 255.0F), Math.round(b * 255.0F));
    }

    public static int color(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public static double inverseLerp(double value, double start, double end) {
        return (value - start) / (end - start);
    }

    public static float inverseLerp(float value, float start, float end) {
        return (value - start) / (end - start);
    }

    public static double clampedLerp(double start, double end, double delta) {
        return delta < 0.0 ? start : delta > 1.0 ? end : lerp(delta, start, end);
    }

    public static float clampedLerp(float start, float end, float delta) {
        return delta < 0.0F ? start : delta > 1.0F ? end : lerp(delta, start, end);
    }

    public static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static float invSqrt(float value) {
        return 1.0F / (float) Math.sqrt(value);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int hsvToRgb(float hue, float saturation, float value) {
        return java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }
}
