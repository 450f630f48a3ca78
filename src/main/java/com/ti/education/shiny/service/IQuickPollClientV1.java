package com.ti.education.shiny.service;

/**
 * <code>IQuickPollClientV1</code> defines functionality that the host wants to
 * be displayed on the client.
 */
public interface IQuickPollClientV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/quickpollclient";

    /**
     * Used to alert the client to start sending polls.
     */
    public void startPoll(int pollId, boolean allowMultiple,
            String pollDialogText);

    /**
     * Used to alert the client to pause sending polls.
     */
    public void pausePoll();

    /**
     * Used to alert the client to resume sending polls.
     */
    public void resumePoll();

    /**
     * Hands the client the poll results.
     */
    public void displayPollResults(int pollId,
            byte[] clientPollResults);

    /**
     * Used to alert the client to stop sending polls.
     */
    public void stopPoll();
}
