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
	 * @param serverHostIp server address
	 * @param username     user name for authentication
	 * @param password     password for authentication
	 * @param ipAddresses  address data passed along with the request
	 * @return the authentication result
	 */
	List<String> authenticate(String serverHostIp, String username, String password, byte[] ipAddresses);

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
