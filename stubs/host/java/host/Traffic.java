/*
 * Stand-in for the phone's network traffic counters (TrafficStats), a Robolectric shadow used by the
 * start: the data the app moves adds up in the phone's totals and in the app's own uid counters.
 */
package host;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class Traffic extends ShadowTrafficStats
{
	private static long sRx;
	private static long sTx;

	/** Bytes received and sent by the app, the only one running on this phone. */
	public static synchronized void flow(long rx, long tx)
	{
		sRx += rx;
		sTx += tx;
	}

	@Implementation
	protected static synchronized long getTotalRxBytes()
	{
		return sRx;
	}

	@Implementation
	protected static synchronized long getTotalTxBytes()
	{
		return sTx;
	}

	@Implementation
	protected static long getUidRxBytes(int uid)
	{
		// The uid is ignored: every uid gets the phone's totals, unlike Android's per-uid
		// counters.
		return getTotalRxBytes();
	}

	@Implementation
	protected static long getUidTxBytes(int uid)
	{
		return getTotalTxBytes();
	}
}
