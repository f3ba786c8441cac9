// Stand-in for the Baidu location SDK (com.baidu.location): the fix comes from the settings
// stub.location.* (system properties, defaults in <stubs.dir>/data/location.properties).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			BDLocation fix = readFix();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(fix);
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
			else
				started = false;
		}
	};

	/**
	 * The context is ignored here, whereas the real client uses it to reach the device's location
	 * service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(locate);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locate);
	}

	private BDLocation readFix() {
		Properties p = new Properties();
		File file = new File(System.getProperty("stubs.dir", "stubs"), "data/location.properties");
		try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
		BDLocation loc = new BDLocation();
		loc.latitude = Double.parseDouble(setting(p, "lat"));
		loc.longitude = Double.parseDouble(setting(p, "lng"));
		loc.radius = Float.parseFloat(setting(p, "radius"));
		// The type follows only the openGps option, 61 when it is set and 161 otherwise, while the
		// real SDK reports the kind of fix it actually obtained.
		loc.locType = option.openGps ? 61 : 161;
		if (option.needAddress) {
			loc.province = setting(p, "province");
			loc.city = setting(p, "city");
			loc.cityCode = setting(p, "cityCode");
			loc.district = setting(p, "district");
			loc.addrStr = setting(p, "address");
		}
		return loc;
	}

	private static String setting(Properties p, String name) {
		String key = "stub.location." + name;
		return System.getProperty(key, p.getProperty(key));
	}
}
