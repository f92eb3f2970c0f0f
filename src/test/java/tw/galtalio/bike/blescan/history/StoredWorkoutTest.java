/*
 * Robolectric tests of one stored workout as seen from HisWorkoutActivity: its route on the small
 * and the full-screen map, GPX export with the mail chooser, a workout stored through
 * InsertMainValueToTableEx that offers no map, charts or GPX, and the sample series on the chart
 * screen. open() builds the detail screen from a UUID and idles it. fullMap() taps the map, builds
 * HisMapsActivity from the intent that was started, and captures its GoogleMap into the map field
 * through getMapAsync. series() pulls a chart's dataset by reflection and formats it as "x:y"
 * pairs, and the chart test compares these for two workouts so that samples of one never enter the
 * other's charts.
 */
package tw.galtalio.bike.blescan.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tw.galtalio.bike.blescan.AppTestBase;
import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;

public class StoredWorkoutTest extends AppTestBase {
    /**
     * Seven points each, separated by semicolons and spaced 0.001 degrees apart, paired by index
     * into latitude/longitude points.
     */
    private static final String LATS = "25.0;25.001;25.002;25.003;25.004;25.005;25.006";
    private static final String LONS = "121.5;121.501;121.502;121.503;121.504;121.505;121.506";
    /**
     * Set only by the getMapAsync callback in fullMap; fullMap returns it after idle(), so the
     * callback must have run by then.
     */
    private GoogleMap map;

    private HisWorkoutActivity open(String uuid) {
        HisWorkoutActivity activity = Robolectric.buildActivity(HisWorkoutActivity.class,
                new Intent().putExtra("UUID", uuid)).setup().get();
        // Lets work queued during setup, such as the map drawing the route, finish before any
        // assertion reads it.
        idle();
        return activity;
    }

    /** The full-screen route that a tap on the workout's map opens. */
    private GoogleMap fullMap(HisWorkoutActivity workout) {
        // A tap on the small map starts HisMapsActivity, and the started intent is what carries
        // the workout to it.
        workout.findViewById(R.id.mapView).performClick();
        Intent intent = shadowOf(workout).getNextStartedActivity();
        assertEquals(HisMapsActivity.class.getName(), intent.getComponent().getClassName());
        HisMapsActivity maps = Robolectric.buildActivity(HisMapsActivity.class, intent).setup().get();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Runs the queued getMapAsync callback so that map holds the full-screen map.
        idle();
        return map;
    }

    private static String points(List<LatLng> line) {
        StringBuilder s = new StringBuilder();
        // Each point becomes "lat,lon;" using Double's own text, so 25.0 stays "25.0" and the
        // string ends with a semicolon.
        for (LatLng p : line) s.append(p.latitude).append(',').append(p.longitude).append(';');
        return s.toString();
    }

    @Test
    public void storedRouteIsDrawnWithStartAndEndMarkers() {
        String uuid = insertWorkout("2020-05-01 08:30:00", ConfigInfo.SPORT_BIKE, 2.0, 600000, LATS, LONS);
        HisWorkoutActivity workout = open(uuid);
        String expected = "25.0,121.5;25.001,121.501;25.002,121.502;25.003,121.503;25.004,121.504;25.005,121.505;25.006,121.506;";
        // The small map draws the track as one polyline and centres its camera on the first point.
        assertEquals(1, workout.map.getPolylines().size());
        assertEquals(expected, points(workout.map.getPolylines().get(0).getPoints()));
        assertEquals(new LatLng(25.0, 121.5), workout.map.getCameraPosition().target);

        GoogleMap full = fullMap(workout);
        assertEquals(expected, points(full.getPolylines().get(0).getPoints()));
        List<Marker> markers = full.getMarkers();
        assertEquals(2, markers.size());
        assertEquals(new LatLng(25.0, 121.5), markers.get(0).getPosition());
        // Hue 0 is red and marks the start; hue 120, green, marks the end at the last point.
        assertEquals(0f, markers.get(0).getIcon().getHue(), 0f);
        assertEquals(new LatLng(25.006, 121.506), markers.get(1).getPosition());
        assertEquals(120f, markers.get(1).getIcon().getHue(), 0f);
    }

    @Test
    public void shortRouteHasOnlyAStartMarkerAndAWorkoutWithoutTrackShowsNoneOfTheLast() {
        // Five points, two fewer than LATS, still give a polyline but only the start marker.
        String shortRoute = insertWorkout("2020-05-01 08:30:00", ConfigInfo.SPORT_RUN, 1.0, 300000,
                "25.0;25.001;25.002;25.003;25.004", "121.5;121.5;121.5;121.5;121.5");
        GoogleMap full = fullMap(open(shortRoute));
        assertEquals(5, full.getPolylines().get(0).getPoints().size());
        assertEquals(1, full.getMarkers().size());

        // Empty latitude and longitude strings give no polyline on either map and no markers on
        // the full map.
        HisWorkoutActivity noTrack = open(insertWorkout("2020-05-02 08:30:00", ConfigInfo.SPORT_RUN, 1.0, 300000, "", ""));
        assertEquals(0, noTrack.map.getPolylines().size());
        full = fullMap(noTrack);
        assertEquals(0, full.getPolylines().size());
        assertEquals(0, full.getMarkers().size());
    }

    @Test
    public void gpxShareWritesTheSamplesAsTrackPointsAndMailsTheFile() throws Exception {
        String uuid = insertWorkout("2020-05-01 08:30:00", ConfigInfo.SPORT_RUN, 0.02, 3000, "", "");
        // before and after bracket the sample inserts; every trkpt time must fall in [before −
        // 1000, after] because the GPX time drops milliseconds, so a time read back can lie up to
        // 999 ms before the actual moment.
        long before = System.currentTimeMillis();
        insertSample(uuid, ConfigInfo.SPORT_RUN, 10.5, 0, 150, 0.0, 25.0, 121.5, 12.0);
        // This sample belongs to a different workout and is inserted between the others; it must
        // not show up among the track points.
        insertSample(insertWorkout("2020-05-02 08:30:00", ConfigInfo.SPORT_BIKE, 1, 1000, "", ""),
                ConfigInfo.SPORT_BIKE, 30, 90, 140, 0.0, 24.0, 120.0, 1.0);    // another workout's
        insertSample(uuid, ConfigInfo.SPORT_RUN, 11.25, 0, 152, 0.01, 25.0001, 121.5001, 12.5);
        insertSample(uuid, ConfigInfo.SPORT_RUN, 12.0, 0, 155, 0.02, 25.0002, 121.5002, 13.0);
        long after = System.currentTimeMillis();

        HisWorkoutActivity workout = open(uuid);
        workout.onShareClick(null);
        workout.findViewById(R.id.rlGPXLayout).performClick();
        // Choosing GPX closes the share panel as well as writing the file.
        assertEquals(View.GONE, workout.findViewById(R.id.layoutShare).getVisibility());

        // The file name ends with the sport and the start time as yyyyMMddHHmm: 2020-05-01 08:30
        // becomes 202005010830.
        File file = new File(Environment.getExternalStorageDirectory(), "Sample Workout_Running_202005010830.gpx");
        assertTrue(file.exists());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getElementsByTagNameNS("*", name) match local names whatever
        // namespace the GPX declares.
        factory.setNamespaceAware(true);
        Document gpx = factory.newDocumentBuilder().parse(file);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start time is parsed in the default time zone and formatted in UTC with a trailing
        // Z; metadata must hold exactly this value.
        String start = utc.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-05-01 08:30:00"));
        Element metadata = first(gpx.getDocumentElement(), "metadata");
        assertEquals("N/A", first(metadata, "link").getAttribute("href"));
        assertEquals(start, first(metadata, "time").getTextContent());
        Element trk = first(gpx.getDocumentElement(), "trk");
        assertEquals("Running", first(trk, "name").getTextContent());
        assertEquals("Running", first(trk, "type").getTextContent());

        List<String> points = new ArrayList<>();
        // One trkpt per sample of this workout, in the order the samples were inserted; the speed,
        // heart rate, elevation and position come from insertSample's arguments.
        for (int i = 0; i < gpx.getElementsByTagNameNS("*", "trkpt").getLength(); i++) {
            Element pt = (Element) gpx.getElementsByTagNameNS("*", "trkpt").item(i);
            Element ext = first(pt, "extensions");
            points.add(pt.getAttribute("lat") + " " + pt.getAttribute("lon") + " " + first(pt, "ele").getTextContent()
                    + " HR=" + first(ext, "HR").getTextContent() + " SPEED=" + first(ext, "SPEED").getTextContent()
                    + " CADENCE=" + first(ext, "CADENCE").getTextContent());
            long time = utc.parse(first(pt, "time").getTextContent()).getTime();
            assertTrue(time >= before - 1000 && time <= after);
        }
        assertEquals(List.of("25.0 121.5 12.0 HR=150 SPEED=10.5 CADENCE=0",
                "25.0001 121.5001 12.5 HR=152 SPEED=11.25 CADENCE=0",
                "25.0002 121.5002 13.0 HR=155 SPEED=12.0 CADENCE=0"), points);

        // The file is mailed through a chooser that wraps an ACTION_SEND_MULTIPLE intent whose
        // stream list holds only the GPX file's URI.
        Intent chooser = shadowOf(workout).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(List.of(Uri.fromFile(file)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    private static Element first(Element parent, String name) {
        // Returns the first descendant with that local name in any namespace, or null when there
        // is none, which makes the caller fail.
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    @Test
    public void workoutSyncedFromTheBikeComputerOffersNoMapChartsOrGpx() {
        // Stored with InsertMainValueToTableEx rather than insertWorkout, so the workout has no
        // LATS/LONS track and no samples from insertSample.
        String uuid = "tbd-history";
        ConfigInfo.m_dataDBProcess.InsertMainValueToTableEx("12.00", "3600000", uuid, "20.00", "35.00", "80", "95",
                "120", "150", "250.00", ConfigInfo.SPORT_BIKE, "0", "0", "0", "07:00:00", "0", "0", "0", "0", "0", "0",
                "2020-05-01 07:00:00", 1);
        HisWorkoutActivity workout = open(uuid);
        assertEquals(View.GONE, workout.findViewById(R.id.mapView).getVisibility());
        // The chart button is INVISIBLE, not GONE, while the map is GONE.
        assertEquals(View.INVISIBLE, workout.findViewById(R.id.buttonChart).getVisibility());
        workout.onShareClick(null);
        // The share panel still opens, but its GPX row is disabled.
        assertFalse(workout.findViewById(R.id.rlGPXLayout).isEnabled());
    }

    // Charts

    private static String series(Activity chart, int frame, int index) {
        // The chart view is the frame's first child; its mDataset field is read by reflection.
        // Index 0 holds the samples and index 1 the average line, and x and y are cut to int.
        View view = ((ViewGroup) chart.findViewById(frame)).getChildAt(0);
        XYSeries s = ReflectionHelpers.<XYMultipleSeriesDataset>getField(view, "mDataset").getSeriesAt(index);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.getItemCount(); i++) out.append((int) s.getX(i)).append(':').append((int) s.getY(i)).append(' ');
        return out.toString().trim();
    }

    private HistoryChartActivity charts(String uuid) {
        // The chart screen is reached only through the detail screen's chart button, which passes
        // the workout on in its intent.
        HisWorkoutActivity workout = open(uuid);
        workout.findViewById(R.id.buttonChart).performClick();
        return Robolectric.buildActivity(HistoryChartActivity.class, shadowOf(workout).getNextStartedActivity()).setup().get();
    }

    @Test
    public void chartsShowTheOpenedWorkoutsSamplesWithTheirAverages() {
        // a's samples: speed 10, 20, 33 average 21; heart rate 100, 110, 123 average 111; cadence
        // 80, 90, 100 average 90; elevation 5, 6, 10 average 7. The x values are sample indexes 0,
        // 1, 2.
        String a = insertWorkout("2020-05-01 08:30:00", ConfigInfo.SPORT_BIKE, 0.03, 3000, "", "");
        insertSample(a, ConfigInfo.SPORT_BIKE, 10, 80, 100, 0.01, 25, 121, 5);
        insertSample(a, ConfigInfo.SPORT_BIKE, 20, 90, 110, 0.02, 25, 121, 6);
        insertSample(a, ConfigInfo.SPORT_BIKE, 33, 100, 123, 0.03, 25, 121, 10);
        // b's two samples average 45 km/h speed and 51 elevation; if a's samples leaked in, the
        // series would hold more than two points.
        String b = insertWorkout("2020-05-02 08:30:00", ConfigInfo.SPORT_BIKE, 0.02, 2000, "", "");
        insertSample(b, ConfigInfo.SPORT_BIKE, 40, 60, 140, 0.01, 25, 121, 50);
        insertSample(b, ConfigInfo.SPORT_BIKE, 50, 70, 150, 0.02, 25, 121, 52);

        HistoryChartActivity chart = charts(a);
        assertEquals("0:10 1:20 2:33", series(chart, R.id.frameLayoutChartSpeed, 0));
        assertEquals("0:21 1:21 2:21", series(chart, R.id.frameLayoutChartSpeed, 1));
        assertEquals("0:100 1:110 2:123", series(chart, R.id.frameLayoutChartHR, 0));
        assertEquals("0:111 1:111 2:111", series(chart, R.id.frameLayoutChartHR, 1));
        assertEquals("0:80 1:90 2:100", series(chart, R.id.frameLayoutChartCadence, 0));
        assertEquals("0:90 1:90 2:90", series(chart, R.id.frameLayoutChartCadence, 1));
        assertEquals("0:5 1:6 2:10", series(chart, R.id.frameLayoutChartEle, 0));
        assertEquals("0:7 1:7 2:7", series(chart, R.id.frameLayoutChartEle, 1));

        chart = charts(b);
        assertEquals("0:40 1:50", series(chart, R.id.frameLayoutChartSpeed, 0));
        assertEquals("0:45 1:45", series(chart, R.id.frameLayoutChartSpeed, 1));
        assertEquals("0:140 1:150", series(chart, R.id.frameLayoutChartHR, 0));
        assertEquals("0:60 1:70", series(chart, R.id.frameLayoutChartCadence, 0));
        assertEquals("0:50 1:52", series(chart, R.id.frameLayoutChartEle, 0));
        assertEquals("0:51 1:51", series(chart, R.id.frameLayoutChartEle, 1));
    }
}
