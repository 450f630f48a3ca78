package com.ti.education.shiny.service;

/**
 * <code>IResponseChangeV1</code> defines an interface which permits correct
 * broadcasting of clients joining and leaving.
 */
public interface IResponseChangeV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/reponsechange";

    /**
     * The response change alerts the host that a client has either joined, left,
     * or is in the class list.
     * 
     * @param name
     *            The name to which the client belongs.
     * @param activityGuid
     *            The guid of the activity to which the client belongs. This
     *            should be <code>null</code> if the client is not associated
     *            with an activity.
     * @param joined
     *            Whether or not the client is joining the class.
     */
    public void responseChange(String name, String activityGuid, boolean joined);
}
