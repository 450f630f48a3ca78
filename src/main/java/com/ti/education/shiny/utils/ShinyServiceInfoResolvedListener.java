/*
 * Receives the ServiceInfo that ShinyServiceInfoResolver found for a service type and name.
 */
package com.ti.education.shiny.utils;

import javax.jmdns.ServiceInfo;

public interface ShinyServiceInfoResolvedListener {
    public void serviceInfoResolved(final String serviceType,
            final String serviceName, final ServiceInfo deviceInfo);

}
