/*
 * Plain holder of public fields for one detail record of a workout: time, distance, elevation,
 * speed, cadence, heart rate, position and sport type.
 */
package tw.galtalio.bike.blescan;

public class DetailWorkoutInfo {
    public String strDateTime;
    public int iID;
    public double elevation;
    public int distance;
    public float fSpeed;
    public int iCadance;
    public int heart_rate;
    public String latitude;
    public String longitude;
    public int sport_type;
}
