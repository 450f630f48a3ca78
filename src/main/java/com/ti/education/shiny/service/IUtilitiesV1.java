package com.ti.education.shiny.service;

/**
 * <code>IUtilitiesV1</code> defines a set of utilities that the host can use
 * and/or call on the client end.
 */
public interface IUtilitiesV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/utilities";

    /**
     * Simple connectivity test between the host and the client. This is a poll
     * call from the host to the client.
     */
    public void ping();

    /**
     * <code>getCurrentSessionName</code> allows the host to query the client
     * for it's current session name.
     */
    public String getCurrentSessionName();
}
