package jetbrains.jetpass.api.settings;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes license settings.
 */
public interface LicenseSettings extends Settings {

    /**
     * Name under which current license is registered.
     *
     * @return name under which current license is registered.
     */
    @Nullable
    String getLicenseName();

    /**
     * Key for current license.
     *
     * @return key for current license.
     */
    @Nullable
    String getLicenseKey();

    /**
     * License info for current license.
     *
     * @return license info for current license.
     */
    @Nullable
    LicenseInfo getLicenseInfo();

    public static interface LicenseInfo {

        /**
         * Maximum amount of users permitted by the license.
         *
         * @return maximum amount of users permitted by the license.
         */
        @NotNull
        Integer getUserCount();

        /**
         * Date when the license expires.
         *
         * @return date when the license expires.
         */
        @NotNull
        Calendar getExpirationDate();

        /**
         * End date for free updates.
         *
         * @return end date for free updates.
         */
        @NotNull
        Calendar getFreeUpdateEnd();

        /**
         * Returns true if the license is for hosted service.
         *
         * @return true if the license is for hosted service.
         */
        @NotNull
        Boolean isHosted();

        /**
         * Returns true if the license forbids to change the YouTrack logo.
         *
         * @return true if the license forbids to change the YouTrack logo.
         */
        @NotNull
        Boolean isChangeYouTrackLogoForbidden();

        /**
         * Returns true if the license forbids to ban guest user.
         *
         * @return true if the license forbids to ban guest user.
         */
        @NotNull
        Boolean isGuestBanForbidden();
    }
}
