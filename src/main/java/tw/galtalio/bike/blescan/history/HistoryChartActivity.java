package tw.galtalio.bike.blescan.history;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;
import tw.galtalio.bike.blescan.UnitTranslate;

/**
 * Charts one workout's samples over time: speed, heart rate, cadence and elevation, each with a
 * flat average line. The workout is given by the "UUID" extra. Samples are stored one a second,
 * so the sample index is the x value in seconds.
 */
public class HistoryChartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_chart);

        String strUUID = getIntent().getStringExtra("UUID");

        // Columns in DataDBProcess.fieldNames[1] order: 1 speed, 2 cadence, 3 heart rate,
        // 10 elevation.
        ArrayList<Double> speeds = new ArrayList<Double>();
        ArrayList<Double> heartRates = new ArrayList<Double>();
        ArrayList<Double> cadences = new ArrayList<Double>();
        ArrayList<Double> elevations = new ArrayList<Double>();
        Cursor cursor = ConfigInfo.m_dataDBProcess.QueryDetailDataFromUUID(strUUID);
        while (cursor.moveToNext()) {
            speeds.add(UnitTranslate.GetSpeed(cursor.getDouble(1)));
            cadences.add(cursor.getDouble(2));
            heartRates.add(cursor.getDouble(3));
            elevations.add(UnitTranslate.GetElevation(cursor.getDouble(10)));
        }
        cursor.close();

        // The chart classes are shared instances whose series keep their points, so each is
        // cleared before this workout's samples go in. Point holds ints, so values are truncated.
        LineGraphView speedGraph = LineGraphView.getLineGraphView();
        speedGraph.clearGraph();
        speedGraph.SetYTitle(UnitTranslate.GetSpeedUnit());
        int iSpeedAvg = (int) average(speeds);
        for (int i = 0; i < speeds.size(); i++) {
            speedGraph.addValue(new Point(i, speeds.get(i).intValue()));
            speedGraph.addAvgValue(new Point(i, iSpeedAvg));
        }

        LineHRGraphView hrGraph = LineHRGraphView.getLineGraphView();
        hrGraph.clearGraph();
        int iHRAvg = (int) average(heartRates);
        for (int i = 0; i < heartRates.size(); i++) {
            hrGraph.addValue(new Point(i, heartRates.get(i).intValue()));
            hrGraph.addAvgValue(new Point(i, iHRAvg));
        }

        LineCadenceGraphView cadenceGraph = LineCadenceGraphView.getLineGraphView();
        cadenceGraph.clearGraph();
        int iCadenceAvg = (int) average(cadences);
        for (int i = 0; i < cadences.size(); i++) {
            cadenceGraph.addValue(new Point(i, cadences.get(i).intValue()));
            cadenceGraph.addAvgValue(new Point(i, iCadenceAvg));
        }

        LineEleGraphView eleGraph = LineEleGraphView.getLineGraphView();
        eleGraph.clearGraph();
        eleGraph.SetYTitle(UnitTranslate.GetElevationUnit());
        int iEleAvg = (int) average(elevations);
        for (int i = 0; i < elevations.size(); i++) {
            eleGraph.addValue(new Point(i, elevations.get(i).intValue()));
            eleGraph.addAvgValue(new Point(i, iEleAvg));
        }

        addChart(R.id.frameLayoutChartSpeed, speedGraph.getView(this));
        addChart(R.id.frameLayoutChartHR, hrGraph.getView(this));
        addChart(R.id.frameLayoutChartCadence, cadenceGraph.getView(this));
        addChart(R.id.frameLayoutChartEle, eleGraph.getView(this));
    }

    private void addChart(int containerId, View chart) {
        FrameLayout container = (FrameLayout) findViewById(containerId);
        container.addView(chart, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Mean over all samples, zeros included, like the workout screen's per-second averages; 0
     * without samples.
     */
    private static double average(ArrayList<Double> values) {
        if (values.isEmpty()) {
            return 0;
        }
        double dTotal = 0;
        for (double value : values) {
            dTotal += value;
        }
        return dTotal / values.size();
    }
}
