/*
 * Feeds TcpConnectionManager two hand-written kernel-style tables in place of the real /proc files
 * and checks its per-app counts. The static procFiles array is swapped before
 * reloadActiveTcpConnections and restored in tearDown. getTcpConnections is queried after the
 * reload and is expected to match rows by the uid installed for the package.
 */
package com.belvilix.easynet.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Connections per app from the kernel's tcp and tcp6 tables. */
@RunWith(RobolectricTestRunner.class)
public class TcpConnectionManagerTest {
    private static final String HEADER =
            "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n";

    @After
    public void tearDown() {
        // procFiles is static, so the real paths are put back even when an assertion fails, which
        // keeps later tests off the temp files.
        TcpConnectionManager.procFiles = new String[]{"/proc/net/tcp", "/proc/net/tcp6"};
    }

    private static String table(String name, String lines) throws IOException {
        File f = File.createTempFile(name, ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(HEADER + lines);
        w.close();
        return f.getPath();
    }

    @Test
    public void countsEachStateOfTheAppsUidAcrossBothTables() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.chat";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.uid = 10123;
        // Installing a package with uid 10123 gives the manager a uid to look for in the rows' uid
        // column.
        shadowOf(app.getPackageManager()).installPackage(pi);

        // Among the uid-10123 rows, 0A is the single listen entry, 01 is established and 06 counts
        // as neither. The 10124 row belongs to another app, and the malformed last line must be
        // skipped without failing the reload.
        String tcp = table("tcp",
                "   0: 0100007F:13AD 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 1 1 0000000000000000 100 0 0 10 0\n"
              + "   1: 0F02000A:A1B2 5DB8D822:01BB 01 00000000:00000000 00:00000000 00000000 10123        0 2 1 0000000000000000 20 4 30 10 -1\n"
              + "   2: 0F02000A:A1B3 5DB8D822:01BB 01 00000000:00000000 00:00000000 00000000 10124        0 3 1 0000000000000000 20 4 30 10 -1\n"
              + "   3: 0F02000A:A1B4 5DB8D822:01BB 06 00000000:00000000 00:00000000 00000000 10123        0 4 1 0000000000000000 20 4 30 10 -1\n"
              + "   garbage\n");
        // One more established row for the same uid, in the longer tcp6 address form, so the count
        // must span both files.
        String tcp6 = table("tcp6",
                "   0: 0000000000000000FFFF00000F02000A:A1B5 0000000000000000FFFF00005DB8D822:01BB 01 00000000:00000000 00:00000000 00000000 10123        0 5 1 0000000000000000 20 4 30 10 -1\n");
        TcpConnectionManager.procFiles = new String[]{tcp, tcp6};

        TcpConnectionManager manager = TcpConnectionManager.getInstance(app);
        manager.reloadActiveTcpConnections();
        // Two established: the 01 row from tcp plus the row from tcp6.
        assertEquals(2, manager.getTcpConnections("com.example.chat", TcpConnectionManager.TCP_ESTABLISHED));
        assertEquals(1, manager.getTcpConnections("com.example.chat", TcpConnectionManager.TCP_LISTEN));
        // A package that is not installed yields zero rather than an error.
        assertEquals(0, manager.getTcpConnections("com.example.absent", TcpConnectionManager.TCP_ESTABLISHED));
    }
}
