package com.ti.education.shiny.service;

/**
 * <code>ILoginClientV1</code> defines functionality that the host can call on
 * the client.
 */
public interface ILoginClientV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/loginclient";

    /**
     * Used to alert the client that it is time to end the session.
     */
    public void endSession();
}
