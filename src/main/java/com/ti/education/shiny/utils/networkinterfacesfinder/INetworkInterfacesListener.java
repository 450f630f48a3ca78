package com.ti.education.shiny.utils.networkinterfacesfinder;

import java.net.NetworkInterface;

/**
 * Listener interface for receiving notifications about the network interfaces of the system.
 * Objects which implement this interface will be called when a new network interface is connected to the system or a network interface is disconnected of the system.
 * @see NetworkInterfacesFinderThread
 */
public interface INetworkInterfacesListener {
	
	/**
	 * Method to receive notifications when a new network interface is connected to the system.
	 * @param netInterface The network interface of the system.
	 */
	public void networkInterfaceAdded(NetworkInterface netInterface);
	
	/**
	 * Method to receive notifications when a network interface is disconnected of the system.
	 * @param netInterface The network interface of the system.
	 */
	public void networkInterfaceRemoved(NetworkInterface netInterface);
}
