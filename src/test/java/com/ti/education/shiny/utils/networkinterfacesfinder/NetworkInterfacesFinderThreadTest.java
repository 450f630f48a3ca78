/*
 * Checks that a NetworkInterfacesFinderThread reports loopback through its listener: interfaces
 * reported as added go into a blocking queue, the test waits for the first one, and then checks it
 * and the addresses fromNetworkInterface gives for it.
 */
package com.ti.education.shiny.utils.networkinterfacesfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetworkInterfacesFinderThreadTest {

    @Test
    public void reportsLoopbackAsAddedWithItsIPv4Address() throws Exception {
        // The listener runs on the finder's thread, so the blocking queue carries interfaces
        // across to the test thread.
        final BlockingQueue<NetworkInterface> added = new ArrayBlockingQueue<NetworkInterface>(8);
        final NetworkInterfacesFinderThread finder = new NetworkInterfacesFinderThread(100);
        finder.addNetworkInterfacesListener(new INetworkInterfacesListener() {
            public void networkInterfaceAdded(final NetworkInterface netInterface) {
                added.add(netInterface);
            }

            public void networkInterfaceRemoved(final NetworkInterface netInterface) {}
        });
        finder.start();
        try {
            // The tests run in a network namespace whose only interface is loopback.
            final NetworkInterface loopback = added.poll(10, TimeUnit.SECONDS);
            // If no interface arrives within ten seconds, poll returns null and this line fails
            // with a NullPointerException.
            assertTrue(loopback.isLoopback());
            assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")),
                    finder.fromNetworkInterface(loopback));
        } finally {
            // Stopping in finally ends the search even when an assertion fails.
            finder.stopNetworkInterfacesSearch();
        }
    }
}
