// Stand-in for the tablet under Robolectric: plays the device's parts that the host leaves out (location fix, video surface, media info) and serves the stand-in server.
package stubs.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import com.sylerex.tablet.bgtweather.service.database.GlobalWeatherProvider;
import com.sylerex.tablet.bgtweather.service.database.WeatherProvider;
import com.sylerex.tablet.bgtweather.service.database.WeatherStore;
import com.sylerex.tablet.bgtweather.weather.WeatherCenter;
import com.sylerex.tablet.bgtweather.weather.WeatherItem;
import com.sylerex.tablet.bgtweather.weather.WeatherItemCenter;

import stubs.server.StandInServer;

public final class Device {

	private Device() {}

	/** Every media source the app has set since serve(), in order. */
	public static final List<DataSource> PLAYED = new CopyOnWriteArrayList<DataSource>();

	/** Starts the stand-in server and lets every media source play for a second. */
	public static void serve() throws Exception {
		StandInServer.start();
		PLAYED.clear();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			PLAYED.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
	}

	/** The device's last known network location. */
	public static void setLocation(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/** The device's active network: a connected Wi-Fi, or none. */
	public static void setNetwork(boolean connected) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Calls the holder callbacks of every SurfaceView in the activity, as the display does. */
	public static void createSurfaces(Activity activity) {
		createSurfaces(activity.getWindow().getDecorView());
	}

	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				createSurfaces(group.getChildAt(i));
			}
		}
	}

	/** Runs the main looper (and lets background tasks work) until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** The user comes back to the activity from another screen, which hands in its result while the activity is stopped. */
	public static void comeBack(ActivityController<? extends Activity> controller, Runnable result) throws InterruptedException {
		controller.pause().stop().restart();
		result.run();
		controller.resume();
		createSurfaces(controller.get());
		run(100);
	}

	/** Lets ms of device time pass on the main looper while background tasks work. */
	public static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** Lets device time pass until the condition holds, for at most 20 s of real time. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return true;
	}

	/** Fetches the stand-in's weather for the given places ("cityId:n") and saves them as the user's cities. */
	public static void store(int... places) {
		WeatherStore store = new WeatherStore(RuntimeEnvironment.getApplication());
		for (int p : places) {
			WeatherItem w = WeatherItemCenter.getWeatherItem();
			WeatherCenter.createAccuWeatherCenter().fetchWeather("cityId:" + p, w);
			w.setWeatherValue("updatetime", String.valueOf(System.currentTimeMillis()));
			store.addWeather(w);
		}
	}

	/** The providers keep their databases in static fields. */
	public static void closeDatabases() {
		WeatherProvider.closeDataBase();
		GlobalWeatherProvider.closeDataBase();
	}
}
