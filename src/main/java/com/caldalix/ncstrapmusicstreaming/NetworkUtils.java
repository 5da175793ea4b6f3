/*
 * Checks for a network only by asking the platform which interfaces are up; no request is sent. A
 * single interface that is up and is not loopback is enough.
 */
package com.caldalix.ncstrapmusicstreaming;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // The error is printed and the scan stops, so a failed listing reads as no network.
            e.printStackTrace();
        }
        return false;
    }
}
