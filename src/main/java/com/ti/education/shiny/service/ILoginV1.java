package com.ti.education.shiny.service;

/**
 * The ILoginV1 interface provides basic login and logout functionality for the
 * clients
 */
public interface ILoginV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/login";

    /**
     * This call grants the client access some of Shiny's innerworkings
     * 
     * @param sessionGuid
     *            The guid (a unique id) for the session.
     */
    public int login(final String sessionGuid);

    /**
     * This call revokes the clients access to Shiny's innerworkings
     */
    public void logout();

    /**
     * Revalidates the current user's login.
     * 
     * @return true is the user is currently logged in and will still be logged
     *         in on the return of this call, otherwise false.
     */
    public boolean revalidate();
}
