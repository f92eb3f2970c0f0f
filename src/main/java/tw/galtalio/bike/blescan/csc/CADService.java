package tw.galtalio.bike.blescan.csc;

/**
 * The same service as {@link CSCService} under a second name, so that a separate cadence sensor
 * runs beside the speed sensor's CSCService, each with its own link and counters.
 */
public class CADService extends CSCService {

	/** The binder of this service. */
	public class CADBinder extends CSCBinder {
	}

	@Override
	protected LocalBinder getBinder() {
		return new CADBinder();
	}
}
