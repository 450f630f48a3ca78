/*
 * Event queue contract: callers take the next event, then report its result. getNextEvent declares
 * InterruptedException, so callers must handle an interrupted wait.
 */
package com.ti.education.shiny.service;

import com.ti.education.shiny.event.IShinyEvent;
import com.ti.education.shiny.event.IShinyEventResult;

public interface IShinyEventDispatcher {
    public static final String URL_SUFFIX = "/shinyeventdispatcher";

    public IShinyEvent getNextEvent() throws InterruptedException;

    public void setEventResult(IShinyEvent anEvent, IShinyEventResult shinyEventResult);
}
