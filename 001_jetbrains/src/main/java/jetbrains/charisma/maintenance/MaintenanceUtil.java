/*
 * Static helpers for maintenance pages: process uptime measured from class load, and localized
 * formatting of byte counts and fractions. Every formatter splits its number into whole units and
 * single digits, then passes them to a "localizer" message key that supplies the layout and the
 * unit text.
 */
package jetbrains.charisma.maintenance;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class MaintenanceUtil {

    /**
     * Captured once, when the class is first initialized, so uptime counts from then rather than
     * from JVM start.
     */
    private static final long startTicks = System.currentTimeMillis();

    private MaintenanceUtil() {

    }

    public static long getUptime() {
        return System.currentTimeMillis() - startTicks;
    }

    public static Long getStartTime() {
        return startTicks;
    }

    /**
     * Example: 1572864 bytes gives 1 whole MB, and the remainder 524288 times 10 divided by
     * 1048576 gives 5, so formatMB(1, 5); the second argument is a tenths digit, not kilobytes.
     */
    public static String formatMemorySize(long amount) {
        int _1MB = 1024 * 1024;   // 1 MB in bytes
        return formatMB(amount / _1MB, (amount % _1MB) * 10L / _1MB);
    }

    public static String formatDiskSpace(long amount) {

        long _1MB = (long) 1024 * (long) 1024;   // 1 MB in bytes
        // Shifting by 20 divides by 1 MB, so 1610612736 bytes gives 1536 MB.
        long MB = amount >> 20;

        // From 1024 MB up, GB is shown with one tenths digit: 1536 MB gives 1 and 512 times 10
        // divided by 1024, which is 5.
        if (MB > 1023) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_{1}_GB", MB / 1024, (MB % 1024) * 10 / 1024);
        } else {
            return formatMB(MB, (amount % _1MB) * 10L / _1MB);
        }
    }

    public static String formatMB(long mb, long kb) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_{1}_MB", mb, kb);
    }

    public static String formatFraction(double fraction) {
        // Rounds to hundredths and splits into the integer part and two decimal digits: 0.1234
        // gives 12, so the arguments are 0, 1, 2.
        long percents = Math.round(fraction * 100);
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_{1}{2}", percents / 100, (percents / 10) % 10, percents % 10);
    }

    public static String formatFractionInPercents(double fraction) {
        // Rounds to hundredths of a percent: 0.1234 gives 1234, so the arguments are 12, 3, 4.
        long percents = Math.round(fraction * 10000);
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_{1}{2}%", percents / 100, (percents / 10) % 10, percents % 10);
    }

    /**
     * Below 1 KB the count is shown in bytes; above that, integer division truncates, so 1536
     * bytes shows as 1 KB and anything from 1 MB up shows whole MB.
     */
    public static String formatFileSize(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil._{0}_B", sizeInBytes);
        } else if (1024 <= sizeInBytes && sizeInBytes < 1024 * 1024) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil._{0}_KB", sizeInBytes / 1024);
        } else {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil._{0}_MB", sizeInBytes / (1024 * 1024));
        }
    }

    /**
     * Uses the same thresholds and truncation as formatFileSize, but with different message keys.
     */
    public static String formatFileSizeNoParenthesis(long sizeInBytes) {
        if (sizeInBytes < 1024) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_B", sizeInBytes);
        } else if (1024 <= sizeInBytes && sizeInBytes < 1024 * 1024) {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_KB", sizeInBytes / 1024);
        } else {
            return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MaintenanceUtil.{0}_MB", sizeInBytes / (1024 * 1024));
        }
    }

}
