/*
 * Runs WifiHelper's DNS, ARP and HTTPS-hook checks under Robolectric against loopback inputs. Each
 * test feeds its inputs through system properties or the static arpTable path, builds a fresh
 * helper and asserts the boolean result. tearDown clears all three properties and points arpTable
 * back at /proc/net/arp, so no test sees another's inputs.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The DNS, ARP and HTTPS-hook checks, against this machine. */
@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, which holds the ARP table
     * written by the ARP test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty(WifiHelper.PROPERTY_DNS_HOST);
        System.clearProperty(WifiHelper.PROPERTY_DNS_EXPECTED);
        System.clearProperty(WifiHelper.PROPERTY_HTTPS_URL);
        // arpTable is static and shared by every helper, so if it were left set, later tests would
        // read a temporary file that no longer exists.
        WifiHelper.arpTable = "/proc/net/arp";
    }

    /**
     * A new helper per call, so each check runs with the properties set just before it.
     */
    private WifiHelper helper() {
        return new WifiHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void dnsAnswerMustMatchExpectedOrBePublic() {
        // With only the host set to the loopback literal and no expected list, the answer is
        // neither public nor listed, so the check is expected to fail.
        System.setProperty(WifiHelper.PROPERTY_DNS_HOST, "127.0.0.1");
        assertFalse(helper().checkDns());
        // The list is comma-and-space separated, and matching one entry, here the second, is
        // enough to pass.
        System.setProperty(WifiHelper.PROPERTY_DNS_EXPECTED, "127.0.0.2, 127.0.0.1");
        assertTrue(helper().checkDns());
    }

    @Test
    public void arpSpoofIsOneMacForTwoAddresses() throws Exception {
        File table = folder.newFile("arp");
        FileWriter writer = new FileWriter(table);
        // A header line and three rows. The MACs of .1 and .9 differ, and the incomplete .7 row
        // (flags 0x0) occurs once, so no MAC is shared by two addresses and no spoof is expected.
        writer.write("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.1.1      0x1         0x2         aa:bb:cc:00:00:01     *        wlan0\n"
                + "127.0.1.7      0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "127.0.1.9      0x1         0x2         aa:bb:cc:00:00:09     *        wlan0\n");
        writer.close();
        WifiHelper.arpTable = table.getPath();
        assertFalse(helper().checkArp());

        // Append mode keeps the three rows. The new .20 row repeats the MAC of .1 in upper case,
        // and the true result shows that the comparison ignores case.
        writer = new FileWriter(table, true);
        writer.write("127.0.1.20     0x1         0x2         AA:BB:CC:00:00:01     *        wlan0\n");
        writer.close();
        assertTrue(helper().checkArp());
    }

    @Test
    public void httpsAnswerWithoutTrustedCertificateIsHooked() throws Exception {
        // Port 0 picks a free port, backlog 1, bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Answers exactly one connection with plain HTTP instead of a TLS handshake, so no trusted
        // certificate can be presented. Exceptions are swallowed because the client may drop the
        // connection mid-write.
        Thread answer = new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    out.flush();
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        };
        answer.start();
        System.setProperty(WifiHelper.PROPERTY_HTTPS_URL, "https://127.0.0.1:" + server.getLocalPort() + "/");
        try {
            assertTrue(helper().checkHttpsHook());
        } finally {
            // Closed in finally so the port is freed even when the assertion fails. It also makes
            // a still-blocked accept throw, which ends the thread.
            server.close();
        }
    }
}
