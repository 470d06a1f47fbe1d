/*
 * Creates WifiRemoteService under Robolectric and fakes a connected LTE mobile network and an
 * operator name through shadows. It then sends the connectivity broadcast and reads the resulting
 * EventConnectionTypeChanged as a sticky event from the default EventBus. The service is created
 * before the broadcast so it exists when the broadcast is delivered.
 */
package com.belvilix.easynet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belvilix.easynet.eventbus.message.EventConnectionTypeChanged;
import com.belvilix.easynet.manager.WifiHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.greenrobot.event.EventBus;

/** The connection change the check, home and Wi-Fi screens read from the bus. */
@RunWith(RobolectricTestRunner.class)
public class WifiRemoteServiceTest {
    private ServiceController<WifiRemoteService> service;

    @After
    public void tearDown() {
        // Destroys the service built in the test so it does not outlive it.
        service.destroy();
    }

    @Test
    public void mobileConnectionIsPostedStickyWithTheOperator() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(WifiRemoteService.class).create();
        // The name is set after create but before the broadcast. The event still carries it, so it
        // is read when the broadcast is handled.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the work queued on the main looper, so the broadcast is handled and the event
        // posted before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A sticky event can be fetched without subscribing first.
        EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        assertEquals(WifiHelper.TYPE_MOBILE_4G, event.connectionType);
        assertTrue(event.isMobile());
        assertEquals("Carrier", event.operatorName);
    }
}
