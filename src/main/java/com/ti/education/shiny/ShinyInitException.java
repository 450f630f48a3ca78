package com.ti.education.shiny;

/**
 * Thrown when a host or a client cannot be started.
 */
public class ShinyInitException extends Exception {

    private static final long serialVersionUID = 1L;
}
