/*
 * Static helpers for maintenance views: process uptime measured from class initialization, plus
 * truncating fixed-point text for memory sizes, disk space and fractions.
 */
package jetbrains.charisma.maintenance;

public class MaintenanceUtil {

    /**
     * Set once when the class is initialized; getUptime and getStartTime both read it.
     */
    private static long startTicks = System.currentTimeMillis();

    private MaintenanceUtil() {
    }

    public static long getUptime() {
        return System.currentTimeMillis() - startTicks;
    }

    public static String formatMemorySize(long memorySize) {
        StringBuilder sb = new StringBuilder();
        sb.append(memorySize / (1024 * 1024));
        sb.append('.');
        // tenths of a megabyte
        sb.append(memorySize % (1024 * 1024) * 10 / (1024 * 1024));
        sb.append("MB");
        return sb.toString();
    }

    public static String formatDiskSpace(long bytes) {
        StringBuilder sb = new StringBuilder();
        long mb = bytes / (1024 * 1024);
        if (mb > 1023) {
            sb.append(mb / 1024);
            sb.append('.');
            // tenths of a gigabyte
            sb.append(mb % 1024 * 10 / 1024);
            sb.append("GB");
        } else {
            sb.append(mb);
            sb.append("MB");
        }
        return sb.toString();
    }

    /**
     * Truncates to two decimals: 0.5 gives v = 50 and "0.50"; the percent variant scales by 10000
     * instead, so 0.5 gives "50.00%".
     */
    public static String formatFraction(double value) {
        long v = (long) (value * 100);
        StringBuilder sb = new StringBuilder();
        sb.append(v / 100);
        sb.append('.');
        sb.append((v / 10) % 10);
        sb.append(v % 10);
        return sb.toString();
    }

    public static String formatFractionInPercents(double value) {
        long v = (long) (value * 10000);
        StringBuilder sb = new StringBuilder();
        sb.append(v / 100);
        sb.append('.');
        sb.append((v / 10) % 10);
        sb.append(v % 10);
        sb.append('%');
        return sb.toString();
    }

    public static Long getStartTime() {
        return startTicks;
    }
}
