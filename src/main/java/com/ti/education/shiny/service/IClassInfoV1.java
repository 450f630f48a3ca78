package com.ti.education.shiny.service;

/**
 * <code>IClassInfoV1</code> gives access to the users and responses of the
 * current sessions.
 */
@Deprecated
public interface IClassInfoV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/classinfo";

    public IShinyUserResponse[] getLatestResponses(final String sessionGuid);

    public long[] getSessionCurrentUsers();

    public long[] getSessionPossibleUsers();

    public String[] getSessionGuids();

    public IShinyUserInfo getUserInfo(final long userId);
}
