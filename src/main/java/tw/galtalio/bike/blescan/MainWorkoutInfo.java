/*
 * Plain data holder for the summary of one workout, with public fields for sport type, date,
 * distance, duration text, elevation, speed, cadence, heart rate, pace, calories and position. The
 * Double fields start as null and the primitive ones as 0; MainBikeActivity fills only fDistance.
 */
package tw.galtalio.bike.blescan;

public class MainWorkoutInfo {
    public String strUUID;
    public String strCurDate;
    public int sport_type;
    public int iID;
    public Double dbMaxEle;
    public Double dbMinEle;
    public Double dbGainEle;
    public Double dbLossEle;
    public float fDistance;
    public String strDuration;
    public float max_speed;
    public float avg_speed;
    public int max_cadence;
    public int avg_cadence;
    public int max_heart_rate;
    public int avg_heart_rate;
    public Double caloreis;

    public Double dbBestPace;
    public Double dbAvgPace;

    public String strInZoomTime;

    public int iDataType;

    public String latitude;
    public String longitude;
}
