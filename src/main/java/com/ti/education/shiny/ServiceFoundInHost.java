/*
 * Describes a service discovered on a host and chooses how to show it. Two static switches, shared
 * by every instance, decide whether the IP replaces the host name and whether the display name
 * includes host and port. Changing either switch affects all existing objects at once.
 */
package com.ti.education.shiny;

public class ServiceFoundInHost {
	private static boolean useIP = false;
	private static boolean identifyHost = false;
	private final String serviceUniqueName;
	private final String ip;
	private final String hostName;
	private final String realServiceName;
	private final int port;
	
	public static void setUseIP(final boolean p_useIP) {
		useIP = p_useIP;
	}
	
	public static void setIdentifyHost(boolean p_identifyHost) {
		identifyHost = p_identifyHost;
	}

	ServiceFoundInHost(final String serviceUniqueName, final String ip, final String hostName, final String realServiceName, final int port) {
		this.serviceUniqueName = serviceUniqueName;
		this.ip = ip;
		this.hostName = hostName;
		this.realServiceName = realServiceName;
		this.port = port;
	}
	
	public String getHostName2Use() {
		String host = this.hostName;
		if(useIP) {
			host = this.ip;
		}
		return host;
	}
	
	public String getServiceName2Display() {
		String serviceName = this.realServiceName;
		if(identifyHost) {
			serviceName = this.realServiceName+ "@" + getHostName2Use()+":"+getPort();
		}
		return serviceName;
	}
	
	String getServiceUniqueName() {
		return serviceUniqueName;
	}
	
	String getIP() {
		return ip;
	}
	
	String getHostName() {
		return hostName;
	}
	
	String getRealServiceName() {
		return realServiceName;
	}
	
	int getPort() {
		return port;
	}

	@Override
	public String toString() {
		String name2Use = this.hostName;
		if(useIP) {
			name2Use = this.ip;
		}
		// Uses the same IP-or-host-name choice as getHostName2Use.
		return this.realServiceName+"("+this.serviceUniqueName+"@"+name2Use+":"+this.port+")";
	}
}
