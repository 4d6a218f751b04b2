/*
 * Stand-in for the phone's Wi-Fi radio and its store of saved networks: the device side of
 * WifiManager, as a Robolectric shadow (use @Config(shadows = Radio.class)). It does only what the
 * device would: it reports the networks in range from a small file (stubs/host/scan.txt), reports
 * Wi-Fi on/off (WIFI_STATE_CHANGED, which Android keeps sticky), joins the network the app enabled
 * when the app asks to reconnect and its saved key is the network's (else the supplicant reports the
 * failed handshake), and leaves it on disconnect, on removal of its saved config or
 * when Wi-Fi goes off, reporting each with the connection info, the NETWORK_STATE_CHANGED and
 * CONNECTIVITY_ACTION broadcasts and ConnectivityManager's network info. Where Robolectric's own
 * shadow differs from a device it follows the device: a partial updateNetwork (id and priority only)
 * keeps the rest of the saved config, network ids are never reused.
 * Use: Radio.of(app).start(new File("stubs/host/scan.txt")); to put the device behind the local
 * server's hotspot gateway on association: Radio.sOnAssociate = server.getGateway()::associate.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(WifiManager.class)
public class Radio extends ShadowWifiManager
{
	/** Told the SSID the device joins, null when it leaves (e.g. the local server's gateway associate). */
	public static Consumer<String> sOnAssociate = ssid -> { };

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<Object> mToldState = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
	/** The key of each secured network, by SSID. */
	private final Map<String, String> mKeys = new HashMap<String, String>();
	private int mNextId;

	/** The radio of the app's WifiManager. */
	public static Radio of(Context context)
	{
		return Shadow.extract(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	}

	/** Switches the radio on with the networks in scanFile in range ("SSID, BSSID, capabilities, level[, key]" a line). */
	public void start(File scanFile) throws IOException
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String line : Files.readAllLines(scanFile.toPath()))
		{
			String[] f = line.split(",");
			if (line.startsWith("#") || f.length < 4)
				continue;
			ScanResult r = new ScanResult();
			r.SSID = f[0].trim();
			r.BSSID = f[1].trim();
			r.capabilities = f[2].trim();
			r.level = Integer.parseInt(f[3].trim());
			// Every network reports the same 2437 MHz, whatever channel a device would see.
			r.frequency = 2437;
			if (f.length > 4)
				mKeys.put(r.SSID, f[4].trim());
			results.add(r);
		}
		setScanResults(results);
		tick();
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** Like Android's sticky broadcast: a receiver that registers for the Wi-Fi state gets it once, after registering. */
	private void tick()
	{
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction(WifiManager.WIFI_STATE_CHANGED_ACTION) && mToldState.add(w.broadcastReceiver))
				w.broadcastReceiver.onReceive(w.context, stateIntent());
		// The sticky state reaches a receiver up to half a second after it registers, and only
		// once per receiver object; Android delivers it on every registration.
		mHandler.postDelayed(this::tick, 500);
	}

	private Intent stateIntent()
	{
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState());
	}

	@Implementation
	protected boolean setWifiEnabled(boolean enabled)
	{
		int previous = getWifiState();
		if (!enabled)
			disassociate();
		super.setWifiEnabled(enabled);
		// The state jumps straight to the new value with no ENABLING or DISABLING step, and the
		// broadcast goes out even when nothing changed.
		send(stateIntent().putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
		return true;
	}

	@Implementation
	protected int addNetwork(WifiConfiguration config)
	{
		config.networkId = mNextId++;
		return super.updateNetwork(config);
	}

	@Implementation
	protected int updateNetwork(WifiConfiguration config)
	{
		WifiConfiguration saved = getWifiConfiguration(config.networkId);
		if (saved == null || config.SSID != null)
			return super.updateNetwork(config);
		saved.priority = config.priority;
		return config.networkId;
	}

	@Implementation
	protected boolean removeNetwork(int netId)
	{
		if (netId == getConnectionInfo().getNetworkId())
			disassociate();
		return super.removeNetwork(netId);
	}

	@Implementation
	protected boolean disconnect()
	{
		disassociate();
		return true;
	}

	/** Joins the network enabled last, if it is in range, a moment later. */
	@Implementation
	protected boolean reconnect()
	{
		// Only the network enabled last is tried; a device's supplicant chooses among all saved
		// networks in range.
		Pair<Integer, Boolean> last = getLastEnabledNetwork();
		WifiConfiguration cfg = last == null ? null : getWifiConfiguration(last.first);
		if (cfg == null || !isWifiEnabled())
			return false;
		String ssid = cfg.SSID.replaceAll("^\"|\"$", "");
		String key = cfg.preSharedKey != null ? cfg.preSharedKey : cfg.wepKeys[0];
		boolean keyFits = !mKeys.containsKey(ssid) || mKeys.get(ssid).equals(key == null ? null : key.replaceAll("^\"|\"$", ""));
		for (ScanResult ap : getScanResults())
			if (ap.SSID.equals(ssid))
				return mHandler.postDelayed(() -> {
					// A wrong key is reported only as these two supplicant states, without the
					// authentication-error extra a device adds.
					if (keyFits)
						associate(ssid, ap, cfg.networkId);
					else
						for (SupplicantState state : new SupplicantState[] { SupplicantState.FOUR_WAY_HANDSHAKE, SupplicantState.DISCONNECTED })
							send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
				}, 1000);
		return true;
	}

	private void associate(String ssid, ScanResult ap, int networkId)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo s = Shadow.extract(info);
		s.setSSID(ssid);
		s.setBSSID(ap.BSSID);
		s.setRssi(ap.level);
		s.setFrequency(ap.frequency);
		s.setNetworkId(networkId);
		// The connection goes straight to COMPLETED and CONNECTED with the loopback address,
		// skipping the authenticating and address-obtaining steps a device reports.
		s.setSupplicantState(SupplicantState.COMPLETED);
		s.setInetAddress(InetAddress.getLoopbackAddress());
		setConnectionInfo(info);
		sOnAssociate.accept(ssid);
		report(NetworkInfo.DetailedState.CONNECTED, ap.BSSID);
	}

	private void disassociate()
	{
		WifiInfo info = getConnectionInfo();
		if (info.getNetworkId() == -1)
			return;
		setConnectionInfo(null);
		sOnAssociate.accept(null);
		report(NetworkInfo.DetailedState.DISCONNECTED, info.getBSSID());
	}

	private void report(NetworkInfo.DetailedState state, String bssid)
	{
		boolean up = state == NetworkInfo.DetailedState.CONNECTED;
		NetworkInfo ni = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, up);
		ReflectionHelpers.setField(ni, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager scm = Shadow.extract(cm);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		scm.setActiveNetworkInfo(up ? ni : mobile);
		scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni)
				.putExtra(WifiManager.EXTRA_BSSID, bssid));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
	}

	private static void send(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
