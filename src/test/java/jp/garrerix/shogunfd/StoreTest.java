/*
 * Robolectric tests of TConnectStore. With the store package installed it reports this device's
 * ANDROID_ID; without it there is no id. After a disconnect it connects again when the binder is
 * handed back. Destroying the activity unbinds the connection.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.IBinder;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StoreTest {
	@Before
	public void data() throws Exception {
		Game.copyData();
		// Set before each test, because this is the id the store service reports.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	@Test
	public void storeLinkGetsDeviceId() {
		Game.installStore();
		Avg avg = Game.start();
		Game.frames(100);
		assertTrue(avg.tConnectStore.availableSsaid());
		assertEquals("a1b2c3d4e5f60718", avg.tConnectStore.getSsaid());
	}

	@Test
	public void withoutStoreAppNoId() {
		Avg avg = Game.start();
		Game.frames(100);
		assertFalse(avg.tConnectStore.availableSsaid());
		// With no store package there is no id, only null.
		assertNull(avg.tConnectStore.getSsaid());
	}

	@Test
	public void storeRestartReconnectsAndDestroyUnbinds() {
		// The binder is kept so the test can pass it back when simulating a reconnect.
		IBinder binder = Game.installStore();
		ActivityController<Avg> controller = Robolectric.buildActivity(Avg.class).setup();
		TConnectStore store = controller.get().tConnectStore;
		Game.frames(100);
		// The name must match the store service's package and class.
		ComponentName name = new ComponentName("jp.moeapp", "jp.moeapp.MoeappService");
		// the store app's process ends, and the system connects again once it runs again
		store.onServiceDisconnected(name);
		assertFalse(store.availableSsaid());
		store.onServiceConnected(name, binder);
		// Frames are stepped so that the request and reply messages get through the main looper.
		Game.frames(100);
		assertEquals("a1b2c3d4e5f60718", store.getSsaid());

		store.onServiceDisconnected(name);
		controller.pause().stop().destroy();
		// ShadowApplication lists every connection passed to unbindService, so this shows that
		// destroy unbinds even after a disconnect.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(store));
	}
}
