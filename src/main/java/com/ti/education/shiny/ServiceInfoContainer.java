/*
 * Pairs one service description with the ServiceInfo registered for it on each JmDNS instance.
 * Entries are keyed by instance, so adding again for the same JmDNS replaces the old entry and
 * removal forgets it.
 */
package com.ti.education.shiny;

import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

class ServiceInfoContainer {
	private final DummyServiceInfo dummyServiceInfo;
	/**
	 * The map itself is handed to callers, so they see and can change it directly; it is not
	 * synchronized.
	 */
	private Map<JmDNS, ServiceInfo> registeredServicesInNetworkInterfacesMap = new HashMap<JmDNS, ServiceInfo>();

	ServiceInfoContainer(final DummyServiceInfo dummyServiceInfo) {
		this.dummyServiceInfo = dummyServiceInfo;
	}
	
	DummyServiceInfo getDummyServiceInfo() {
		return this.dummyServiceInfo;
	}
	
	void addServiceInfoJmDNSPair(final JmDNS jmdns, final ServiceInfo serviceInfo) {
		registeredServicesInNetworkInterfacesMap.put(jmdns, serviceInfo);
	}
	
	Map<JmDNS, ServiceInfo> getRegisteredServicesInNetworkInterfaces() {
		return this.registeredServicesInNetworkInterfacesMap;
	}
	
	void removeServiceInfoJmDNS(final JmDNS jmdns) {
		this.registeredServicesInNetworkInterfacesMap.remove(jmdns);
	}
	
	@Override
	public String toString() {
		return "ServiceInfoContainer for '"+this.dummyServiceInfo.toString()+"', Currently registered in "+this.getRegisteredServicesInNetworkInterfaces().size()+" network interfaces....";
	}
}
