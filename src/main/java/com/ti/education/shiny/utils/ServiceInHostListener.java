/*
 * Callbacks for a service appearing on or disappearing from a host, identified by DNS name, port,
 * type and service name.
 */
package com.ti.education.shiny.utils;

public interface ServiceInHostListener {

    public void serviceInHostFound(final String devDnsName,
            final int portNumber, final String serviceType,
            final String serviceName);

    public void serviceInHostLost(final String devDnsName,
            final int portNumber, final String serviceType,
            final String serviceName);
}
