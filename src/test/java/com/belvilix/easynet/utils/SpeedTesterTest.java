/*
 * Runs SpeedTester.httpGetSpeedTest against a local BackendServer on a free port. The Result
 * listener records which end callback fired and releases a latch that the test awaits. One test
 * downloads a fixed size and checks every byte is counted; the other stops the server first so the
 * connection is refused.
 */
package com.belvilix.easynet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvilix.easynet.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SpeedTesterTest {

    /** Records the end of a test run. */
    static class Result implements SpeedTester.SpeedTestListener {
        /**
         * One count, released by either end callback, so await returns on success and on failure
         * alike. The countDown also makes the fields written before it visible to the awaiting
         * thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * -1 shows that testResult never ran.
         */
        long size = -1;
        SpeedTester.SpeedTestInfo info;
        boolean failed;

        public void currentSpeed(long speed) {
        }

        public void pointerAnimation(long speed) {
        }

        public void testResult(long totalInterval, long totalSize, SpeedTester.SpeedTestInfo info) {
            size = totalSize;
            this.info = info;
            done.countDown();
        }

        public void handleConnectException(SpeedTester.SpeedTestInfo info) {
            failed = true;
            this.info = info;
            done.countDown();
        }
    }

    @Test
    public void downloadFromBackendCountsEveryByte() throws Exception {
        // 5,000,000 bytes in 2000 ms gives 2,500,000, so the interval is in milliseconds and the
        // result is per second.
        assertEquals(2500000, SpeedTester.bytesPerSecond(5000000, 2000));
        BackendServer server = new BackendServer(0);
        server.start();
        try {
            Result result = new Result();
            // The /speedtest context matches this longer path by prefix, and size=300000 sets the
            // body length.
            SpeedTester.httpGetSpeedTest("http://127.0.0.1:" + server.getPort() + "/speedtest/0.bin?size=300000",
                    result, 6000, "site 1");
            // The ten-second wait is well above the 6000 passed to the test.
            assertTrue(result.done.await(10, TimeUnit.SECONDS));
            assertEquals(300000, result.size);
            // The expected siteLocation is the host of the URL, not the "site 1" name passed in.
            assertEquals("127.0.0.1", result.info.siteLocation);
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedConnectionIsReported() throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        int port = server.getPort();
        // Starting and then stopping gives a port that nothing listens on any more, so the connect
        // is refused.
        server.stop();
        Result result = new Result();
        SpeedTester.httpGetSpeedTest("http://127.0.0.1:" + port + "/speedtest/0.bin", result, 3000, "site 2");
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        assertTrue(result.failed);
        assertEquals("site 2", result.info.siteName);
    }
}
