package com.ti.education.shiny;

import java.util.List;

/**
 * <p>
 * Authenticates against a server and manages the resulting session.
 * </p>
 */
public interface IShinyAuthenticator {
	/**
	 * <p>
	 * Authenticates with the given server.
	 * </p>
	 *
	 * @param username   user name for authentication
	 * @param password   password for authentication
	 * @param remoteHost address of the host the request comes from
	 * @param clientID   client ID carried as the last segment of the request's URL
	 * @return the roles granted to the user; null or empty when authentication failed
	 */
	List<String> authenticate(String username, String password, String remoteHost, byte[] clientID);

	/**
	 * <p>
	 * Re-authenticates with the server using an existing session id.
	 * </p>
	 *
	 * @param sessionId
	 * @return <em>TRUE</em> if the re-authentication succeeded else returns
	 *         <em>FALSE</em>
	 */
	boolean reauthenticate(String sessionId);

	/**
	 * <p>
	 * Logs the user off from the server, ending the given session.
	 * </p>
	 * 
	 * @param sessionId
	 */
	void logout(String sessionId);
}
