/*
 * Background thread that repeatedly asks JmDNS for a service's details until they arrive or a stop
 * is requested. On success it reports to the listener exactly once, and on cancellation it only
 * logs. Callers construct it with the type, name, JmDNS instance and listener, call start, and may
 * call stopServiceInfoResolver from another thread to cancel.
 */
package com.ti.education.shiny.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ShinyServiceInfoResolver extends Thread {
    private final static Logger LOGGER = Logger
            .getLogger("ServiceInfoResolver");

    private final String type;
    private final String name;
    private final JmDNS jmdnsInterface;
    private final ShinyServiceInfoResolvedListener serviceListener;
    /**
     * Volatile so that a stop set from another thread is seen by the loop.
     */
    private volatile boolean shouldStop;

    public ShinyServiceInfoResolver(final String type, final String name,
            final JmDNS jmdnsInterface,
            final ShinyServiceInfoResolvedListener serviceListener) {
        this.type = type;
        this.name = name;
        this.jmdnsInterface = jmdnsInterface;
        this.serviceListener = serviceListener;
    }

    @Override
    public void run() {
        ServiceInfo serviceInfo = null;
        int i = 0;
        // The flag is checked only between attempts, so a getServiceInfo call already in progress
        // completes before cancellation takes effect.
        while (!this.shouldStop && null == serviceInfo) {
            // ++i increments before use, so the first attempt logs as 1.
            ShinyServiceInfoResolver.LOGGER.log(Level.INFO, "Attempt "
                    + ++i + " of getting ServiceInfo for '" + this.type + "' '"
                    + this.name + "'");

            serviceInfo = this.jmdnsInterface.getServiceInfo(this.type,
                    this.name);
        }

        if (null != serviceInfo) {
            ShinyServiceInfoResolver.LOGGER.log(
                    Level.INFO,
                    "serviceInfo found for '" + this.type + "' '" + this.name
                            + "' ;  Notifying  serviceInfoResolved"
                            + " to serviceInfoResolvedListener...");

            // The listener runs on this resolver thread, not on the thread that started it.
            this.serviceListener.serviceInfoResolved(this.type, this.name,
                    serviceInfo);
        } else {
            ShinyServiceInfoResolver.LOGGER.log(Level.INFO, "Getting info for '"
                    + this.type + "' '" + this.name + "' was canceled...");
        }
    }

    public void stopServiceInfoResolver() {
        this.shouldStop = true;
    }
}
