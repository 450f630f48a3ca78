package com.ti.education.shiny;

import java.security.Principal;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import com.caucho.services.server.ServiceContext;

/**
 * Helpers shared by the services, the realm and the client: the caller of the
 * current Hessian call, and the client ID carried as the last segment of every
 * URL.
 */
public final class ShinyServiceUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ShinyServiceUtils() {}

    /**
     * @return the Principal of the user whose Hessian call is being served,
     *         or null outside a call.
     */
    public static Principal getUserPrincipal() {
        final ServletRequest request = ServiceContext.getContextRequest();
        Principal principal = null;

        if (request instanceof HttpServletRequest) {
            principal = ((HttpServletRequest) request).getUserPrincipal();
        }

        return principal;
    }

    /**
     * @return the client ID as hexadecimal text, safe as a URL path segment.
     */
    public static String fromClientIDAsBytes(final byte[] clientID) {
        final StringBuilder text = new StringBuilder(clientID.length * 2);

        for (final byte b : clientID) {
            text.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
        }

        return text.toString();
    }

    /**
     * @param pathInfo
     *            a path whose last segment is a client ID written by
     *            {@link #fromClientIDAsBytes(byte[])}.
     * @return the client ID bytes.
     */
    public static byte[] getUserClientID(final String pathInfo) {
        final String text = pathInfo.substring(pathInfo.lastIndexOf('/') + 1);
        final byte[] clientID = new byte[text.length() / 2];

        for (int i = 0; i < clientID.length; i++) {
            clientID[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }

        return clientID;
    }
}
