package com.ti.education.shiny.service;

/**
 * <code>IQuickPollV1</code> defines an interface to allow the client to send
 * poll responses.
 */
public interface IQuickPollV1 {

    /**
     * Represents the url suffix for this interface.
     */
    public static final String URL_SUFFIX = "/quickpoll";

    /**
     * <code>pollResponse</code> permits the client to send a simple one off
     * response to a poll.
     * 
     * @param pollResponse
     *            The response to the poll.
     */
    public void pollResponse(final byte pollResponse);

    /**
     * <code>pollResponse</code> makes sure that a client can send a poll
     * response using a string.
     * 
     * @param pollResponse
     *            The response to the poll.
     */
    public void pollResponse(final String pollResponse);
}
