/*
 * Stand-in, not the JDK's class: JDK 8 had com.sun.net.ssl.internal.ssl.Provider as an alias of
 * the SunJSSE provider; later JDKs dropped it and no registry serves it. This Provider only bears
 * the name "SunJSSE", so Security.addProvider finds that provider already installed and leaves
 * the JDK's own JSSE in use.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", 1.0, "Stand-in for the JDK 8 alias of the SunJSSE provider");
    }
}
