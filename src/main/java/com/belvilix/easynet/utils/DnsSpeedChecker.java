package com.belvilix.easynet.utils;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Times DNS lookups of a few domains in the background. The listener gets the average time in
 * ms of the lookups that succeeded and how many did; a lookup that fails or takes longer than
 * LOOKUP_TIMEOUT_MS is left out, so count is 0 when none answered.
 */
public class DnsSpeedChecker {

    public interface DnsCheckListener {
        /** Called on a background thread. */
        void onSpeedDnsCheckSuccess(long speed, long count);
    }

    static final long LOOKUP_TIMEOUT_MS = 5000;

    private final DnsCheckListener listener;

    public DnsSpeedChecker(DnsCheckListener listener) {
        this.listener = listener;
    }

    public void startCheck(final String... domains) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CountDownLatch done = new CountDownLatch(domains.length);
                // totals[0]: summed time of the answered lookups, totals[1]: how many answered.
                final long[] totals = new long[2];
                final boolean[] finished = new boolean[1];
                for (final String domain : domains) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long start = System.currentTimeMillis();
                            try {
                                InetAddress.getByName(domain);
                                long time = System.currentTimeMillis() - start;
                                synchronized (totals) {
                                    // Lookups ending after the wait are not counted.
                                    if (!finished[0] && time <= LOOKUP_TIMEOUT_MS) {
                                        totals[0] += time;
                                        totals[1]++;
                                    }
                                }
                                Logger.d("DnsSpeedChecker", domain + ": " + time + " ms");
                            } catch (Exception e) {
                                Logger.d("DnsSpeedChecker", domain + ": " + e);
                            } finally {
                                done.countDown();
                            }
                        }
                    }, "dns-" + domain).start();
                }
                try {
                    done.await(LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                long total;
                long answered;
                synchronized (totals) {
                    finished[0] = true;
                    total = totals[0];
                    answered = totals[1];
                }
                listener.onSpeedDnsCheckSuccess(answered == 0 ? 0 : total / answered, answered);
            }
        }, "dns-speed-check").start();
    }
}
