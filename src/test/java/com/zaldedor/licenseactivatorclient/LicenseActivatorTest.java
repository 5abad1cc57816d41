/*
 * Checks that a refusal from a license server reaches the LicenseActivator callback. A GetLicense
 * request is built with an activation key and a host id from LicenseManager, then sent to a local
 * RefusingLicenseServer. The result must be InvalidActivationkey with no result data.
 */
package com.zaldedor.licenseactivatorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrator.identityGuard.facerecognition.zaldedorLicense.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import licenseserver.RefusingLicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {

    @Test
    public void licenceServerRefusalReachesTheCallback() throws Exception {
        RefusingLicenseServer server = new RefusingLicenseServer(0);
        try {
            // A one-element array lets the lambda store the result, since a captured local must
            // stay effectively final.
            final LicenseWebServiceResult[] received = new LicenseWebServiceResult[1];
            LicenseActivator activator = new LicenseActivator(result -> received[0] = result);
            activator.setURL(server.getURL());
            LicenseData data = new LicenseData(LicenseWebServiceOperation.GetLicense);
            data.setLicenseActivationkey("1234-5678-9ABC");
            String hostId = new LicenseManager().generateHid(RuntimeEnvironment.getApplication());
            // The host id must name the app's package before it is sent as request data.
            assertTrue(hostId, hostId.contains("<packageName>com.solrator.identityGuard.mobile</packageName>"));
            data.setLicenseRequestData(hostId);
            activator.Request(data);

            // Each 20 ms pass drains the main looper so a callback posted there can run; the loop
            // stops at the first result or after ten seconds, and the null check below then
            // reports a timeout.
            long end = System.currentTimeMillis() + 10000;
            while (received[0] == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(received[0]);
            assertEquals(LicenseActivationResult.InvalidActivationkey, received[0].getLicenseActivationResult());
            assertNull(received[0].getLicenseResultData());
        } finally {
            server.stop();
        }
    }
}
