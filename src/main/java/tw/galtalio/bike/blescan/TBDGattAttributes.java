package tw.galtalio.bike.blescan;

/**
 * UUID strings (lower case, as UUID.toString() gives them) of the TBD device's service and
 * characteristics; the same UUIDs as tbd.TBDManager.
 */
public class TBDGattAttributes {
    public static final String TBD_SERVCIE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_NOTIFY = "0000fff3-0000-1000-8000-00805f9b34fb";
}
