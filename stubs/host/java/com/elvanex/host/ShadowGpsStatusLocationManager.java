// Host stand-in: Robolectric refuses the GpsStatus API above SDK 30, which a device still serves to
// an app that targets SDK 22, as this one does. This shadow serves it from the simulated GnssStatus.
package com.elvanex.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gps_status_listeners = new ArrayList<>();
	private GnssStatus gnss_status = new GnssStatus.Builder().build();

	@Override
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gps_status_listeners.add(listener);
		return true;
	}

	@Override
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gps_status_listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(gnss_status, 0);
	}

	/** Tells the GpsStatus listeners of a new satellite status. */
	public void sendGpsStatus(GnssStatus status) {
		gnss_status = status;
		for (GpsStatus.Listener listener : new ArrayList<>(gps_status_listeners))
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
