/*
 * Reports whether a network may be available by scanning the JVM's network interfaces.
 */
package com.dalravik.djpengennangistapiisin;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The device's network state.
 */
public class NetworkUtils {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any up, non-loopback interface counts, even one with no route out.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure is printed and treated as having no network.
            e.printStackTrace();
        }
        return false;
    }
}
