package com.ti.education.shiny.utils.networkinterfacesfinder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Thread to search for network interfaces of the system if new ones are connected or disconnected.
 */
public class NetworkInterfacesFinderThread extends Thread {
	
	
	/** Network interfaces listener list. */
	private List<INetworkInterfacesListener> listeners = new LinkedList<>();
	
	/** Network interfaces list. */
	private List<NetworkInterface> netList = new LinkedList<>();

	/** How much time this thread should wait between each iteration to check for new/disconnected network interfaces. */
	private int netIntDelayReading;
	
	/** Logger instance. */
	private static final Logger LOGGER = Logger.getLogger("NetworkInterfacesFinder");

	/** Reference to stop or continue the execution of this thread. */
	private volatile boolean stopSearch;
	
	/** Builds a new NetworkInterfacesFinderThread instance with a delay of 1000 ms. */
	NetworkInterfacesFinderThread() {
		this(1000);
	}
	
	/**
	 * Builds a new NetworkInterfacesFinderThread instance.
	 * @param delayReading How much time this thread should wait between each iteration to check for new/disconnected network interfaces.
	 */
	public NetworkInterfacesFinderThread(int delayReading) {
		super("NetworkInterfacesFinder-Thread");		
		// Must not be negative, since Thread.sleep rejects a negative delay and run() would end
		// with an exception.
		netIntDelayReading = delayReading;		
		stopSearch = false;
	}
	
	/**
	 * Run method when the Thread is launched.
	 * It checks for new network interfaces connected between "netIntDelayReading" time.
	 */
	@Override
	public void run() {
		LOGGER.info("NetworkIntefacesFinder thread starting.");
		List<NetworkInterface> list = new LinkedList<NetworkInterface>();
		// Reused across iterations and cleared after each scan.
		List<NetworkInterface> auxNetList = new LinkedList<NetworkInterface>();
		
		do {
			try {
				Enumeration<NetworkInterface> netIntEnumeration = NetworkInterface.getNetworkInterfaces();
				// If the lookup throws, list still holds the previous scan, so nothing is reported
				// as removed because of a failed read.
				list = Collections.list(netIntEnumeration);
				
			} catch (SocketException e) {
				e.printStackTrace();
			}

			//Put all active networks interfaces into 'auxNetList'.
			synchronized (this) {
				for (NetworkInterface netInterface : list) {
					List<InetAddress> listOfAddr = fromNetworkInterface(netInterface);
					// Only interfaces with at least one IPv4 address count as present, so an
					// interface that loses its last IPv4 address is reported as removed.
					if (listOfAddr.size() > 0) {						
						//Add to the auxNetList list.
						auxNetList.add(netInterface);
						
						//Check if we need to add this networkInterface to the netList list.
						if (netList.contains(netInterface) == false) {
							//The list DOESN'T contain the element, so add it.
							LOGGER.info("Adding to the list=> Name: "
								+ getStringInfoNetworkInterfaces(netInterface));
							
							//Add it to our list and notify the listeners.
							netList.add(netInterface);
							
							// Listeners run on this thread while it holds its own monitor, so
							// other threads calling the synchronized methods of this class wait
							// until every callback returns.
							for (INetworkInterfacesListener listener : listeners) {
								listener.networkInterfaceAdded(netInterface);
							}
						}
					}
				}
				
				//For all previously added network interfaces (in netList), check if these are still present in the updated list (auxNetList).
				//In case a network interface is not present in the new update, it means that it is no longer connected to the system.
				for (int index = 0; index < netList.size(); index++) {
					//If the network interface is not present in the updated list, remove it.
					if (auxNetList.contains(netList.get(index)) == false) {
						LOGGER.info("Removing from the list=> Name: "
								+ getStringInfoNetworkInterfaces(netList.get(index)));
						
						//Remove it from our list and notify the listeners.
						NetworkInterface net = netList.remove(index); 
						//Stay on the same index, the next element has shifted into it.
						index--;
						
						for (INetworkInterfacesListener listener : listeners) {
							listener.networkInterfaceRemoved(net);
						}
					}
				}
			}
			
			//Empty the auxNetList list
			auxNetList.clear();
			
			//Sleep for netIntDelayReading ms.
			try {
				// An interrupt only cuts the sleep short; the loop keeps going until stopSearch is
				// set.
				Thread.sleep(netIntDelayReading);
			} catch (InterruptedException exc) {
				LOGGER.info("NetIntThread interrupted.");
			}

		} while (stopSearch == false); //Check if we should stop the search
	}

	/**
	 * Adds a network interface connection or disconnection listener.
	 * @param listener The listener to be added
	 */
	public synchronized void addNetworkInterfacesListener(INetworkInterfacesListener listener) {
		listeners.add(listener);
	}
		
	/**
	 * Removes a network interface connection or disconnection listener.
	 * @param listener The listener to be removed.
	 */
	public synchronized void removeNetworkInterfacesListener(INetworkInterfacesListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Get the current network interfaces list.
	 * @return The current network interfaces list.
	 */
	public synchronized List<NetworkInterface> getNetworksInterfaces() {
		// This is the live list that run() modifies, not a copy; callers should synchronize on
		// this thread while iterating it.
		return netList;
	}
	
	/** Stop the network interfaces search. */
	public void stopNetworkInterfacesSearch() {
		// The loop checks this flag only after a full scan and sleep, so stopping can take up to
		// netIntDelayReading ms. Because run() is a do-while, a thread stopped before it starts
		// still scans once.
		stopSearch = true;
	}
	
	/**
	 * Get the first associated IPv4 inetAddress from a specific network interface.
	 * @param netInterface The network interface of the system.
	 * @return A list holding the first IPv4 inetAddress, or an empty list if there is none.
	 */
	public List<InetAddress> fromNetworkInterface(NetworkInterface netInterface) {
		List<InetAddress> inetAddresses = new LinkedList<InetAddress>();
		
		if (null != netInterface) {
			Enumeration<InetAddress> netInterfaces = netInterface.getInetAddresses();
			if (null != netInterfaces) {
				// Stops at the first IPv4 address, so the returned list holds zero or one entry.
				for (InetAddress ia : Collections.list(netInterfaces))
					if (ia instanceof Inet4Address) {
						inetAddresses.add(ia);
						break;
					}
			}
		}
		
		return inetAddresses;
	}
	
	/**
	 * Get a string representation of a network interface.
	 * @param netInt The network interface of the system.
	 * @return The string representation.
	 */
	public String getStringInfoNetworkInterfaces(NetworkInterface netInt) {
		String networkInterface = "DISPLAY_NAME: " + netInt.getDisplayName() + ". NAME: " + netInt.getName();
		Enumeration<InetAddress> inetAddresses = netInt.getInetAddresses();
		for (InetAddress inetAddress : Collections.list(inetAddresses)) {
			networkInterface = networkInterface + ". INETADDRESSS: " + inetAddress;
		}
		return networkInterface;
	}
}
