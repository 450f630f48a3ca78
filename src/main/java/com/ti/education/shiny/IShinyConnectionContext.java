/*
 * Supplies the host, port and credentials for connecting to a server.
 */
package com.ti.education.shiny;

public interface IShinyConnectionContext {
	String getHost();

	int getPort();

	String getUsername();

	String getPassword();
}
