/*
 * Turns metric values into the display system chosen by ConfigInfo.m_IsMETRI: when the flag is
 * true values pass unchanged, otherwise km become mi, m become ft and pace per km becomes pace per
 * mile. The unit-label getters read the same flag, so values and labels always agree.
 */
package tw.galtalio.bike.blescan;

import java.util.Locale;

public class UnitTranslate {
    public static double GetDistance(double dDistance) {
        return (ConfigInfo.m_IsMETRI) ? dDistance : dDistance * 0.621371192;
    }

    public static double GetSpeed(double dSpeed) {
        return (ConfigInfo.m_IsMETRI) ? dSpeed : dSpeed * 0.621371192;
    }

    /**
     * Divides rather than multiplies, because a mile takes longer than a km: 5 min/km becomes
     * about 8.05 min/mi.
     */
    public static double GetPace(double dPace) {
        return (ConfigInfo.m_IsMETRI) ? dPace : dPace / 0.621371192;
    }

    public static double GetElevation(double dElevation) {
        return (ConfigInfo.m_IsMETRI) ? dElevation : dElevation * 3.2808399;
    }

    public static String GetPaceUnit() {
        return (ConfigInfo.m_IsMETRI) ? "min/km" : "min/mi";
    }

    public static String GetDistanceUnit() {
        return (ConfigInfo.m_IsMETRI) ? "km" : "mi";
    }

    public static String GetSpeedUnit() {
        return (ConfigInfo.m_IsMETRI) ? "kph" : "mph";
    }

    public static String GetElevationUnit() {
        return (ConfigInfo.m_IsMETRI) ? "m" : "ft";
    }

    /**
     * Converts minutes to whole seconds, dropping the fraction, and wraps at one hour: 5.5 gives
     * 330 s and "05:30", while 65.0 gives 3900 s and "05:00".
     */
    public static String FormatPaceMinute(double dPace) {
        long iPace = (int) (dPace * 60);
        Long minute = iPace % 3600L / 60L;
        Long second = iPace % 60;
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }
}
