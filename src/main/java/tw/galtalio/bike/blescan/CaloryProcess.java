package tw.galtalio.bike.blescan;

/**
 * Energy expenditure estimates, in kcal per second.
 */
public class CaloryProcess {

    private static final double KJ_PER_KCAL = 4.184;

    /**
     * Keytel L.R. et al. (2005), "Prediction of energy expenditure from heart rate monitoring
     * during submaximal exercise", J Sports Sci 23(3):289-297, equation without VO2max:
     * male   EE = -55.0969 + 0.6309 HR + 0.1988 weight + 0.2017 age (kJ/min),
     * female EE = -20.4022 + 0.4472 HR - 0.1263 weight + 0.074 age (kJ/min).
     *
     * @param gender 0 male, 1 female
     * @param weight kg
     * @return kcal per second (negative for a low heart rate)
     */
    public static double getCaloryByHR(int age, int gender, int weight, int heartRate) {
        double kJPerMin;
        if (gender == 0) {
            kJPerMin = -55.0969 + 0.6309 * heartRate + 0.1988 * weight + 0.2017 * age;
        } else {
            kJPerMin = -20.4022 + 0.4472 * heartRate - 0.1263 * weight + 0.074 * age;
        }
        return kJPerMin / KJ_PER_KCAL / 60.0;
    }

    /*
     * METs by speed from the 2011 Compendium of Physical Activities (Ainsworth B.E. et al.,
     * Med Sci Sports Exerc 43(8):1575-1581): {lowest speed in km/h, MET}.
     * Cycling: <10 mph 4.0, 10-11.9 mph 6.8, 12-13.9 mph 8.0, 14-15.9 mph 10.0, 16-19 mph 12.0,
     * >20 mph 15.8. Running: jogging 7.0, then 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 mph.
     */
    private static final double[][] BIKE_METS = {
            {0, 4.0}, {16.1, 6.8}, {19.3, 8.0}, {22.5, 10.0}, {25.7, 12.0}, {32.2, 15.8}};
    private static final double[][] RUN_METS = {
            {0, 7.0}, {8.0, 8.3}, {9.7, 9.8}, {11.3, 11.0}, {12.9, 11.8}, {14.5, 12.8},
            {16.1, 14.5}, {17.7, 16.0}, {19.3, 19.0}, {20.9, 19.8}, {22.5, 23.0}};

    /**
     * kcal = MET x kg x hours (Compendium of Physical Activities), with the MET of the current
     * sport (ConfigInfo.SPORT_TYPE) at this speed.
     *
     * @param weight kg
     * @param speed  km/h
     * @return kcal per second
     */
    public static double getCaloryBySpeed(int weight, double speed) {
        double[][] table = (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_RUN) ? RUN_METS : BIKE_METS;
        double met = table[0][1];
        for (double[] row : table) {
            if (speed >= row[0]) {
                met = row[1];
            }
        }
        return met * weight / 3600.0;
    }
}
