package com.ti.education.shiny.service;

import com.ti.education.shiny.IShinyImageIcon;

/**
 * <code>IScreenCaptureV1</code> is tasked with the responsibility of capturing
 * the screen. It does this by returning the screen as a
 * <code>IShinyImageIcon</code>.
 */
public interface IScreenCaptureV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/screencapture";

    /**
     * Returns a screen capture as a image.
     * 
     * @return The screen capture as a image.
     */
    public IShinyImageIcon getScreen();
}
