package tw.galtalio.bike.blescan.history;

import android.content.Context;
import android.content.Intent;

/**
 * Interface used for a demo activity.
 */
public interface IDemoChart {
  /**
   * Interface fields are implicitly public static final, so these string constants are shared by
   * every implementer.
   */
  String NAME = "name";
  String DESC = "desc";

  /**
   * Executes the chart demo.
   * 
   * @param context the context
   * @return the built intent
   */
  Intent execute(Context context);

  /**
   * Gets the chart name.
   * 
   * @return the chart name
   */
  String getName();

  /**
   * Gets the chart description.
   * 
   * @return the chart description
   */
  String getDesc();

}
