/*
 * Holds a service's type, name, port, weight, priority and description, and turns them into a
 * JmDNS ServiceInfo whose name is made unique by a caller-given prefix. The plain name and the
 * description travel alongside as text properties.
 */
package com.ti.education.shiny;

import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

class DummyServiceInfo {
	final static String REAL_NAME_ATTR_KEY = "service.realname";
	final static String DESC_ATTR_KEY = "service.description";
	private final String type;
	private final String name;
	private final int port;
	private final int weight;
	private final int priority;
	private final String text;
	
	DummyServiceInfo(final String type, final String name, final int port, final int weight, final int priority, final String text) {
		this.type = type;
		this.name = name;
		this.port = port;
		this.weight = weight;
		this.priority = priority;
		this.text = text;
	}
	
	/**
	 * Example: name "calc" with prefix "host1" registers as "calc@host1", while the real name
	 * stays readable from the property.
	 */
	ServiceInfo toUniqueNameServiceInfo(final String uniquePrefix) {
		final Map<String, String> props = new HashMap<String, String>();
		props.put(REAL_NAME_ATTR_KEY, this.name);
		props.put(DESC_ATTR_KEY, this.text);
		return ServiceInfo.create(this.type, this.name+"@"+uniquePrefix, this.port, this.weight, this.priority, props);
	}
	
	@Override
	public String toString() {
		return this.type+this.name+" @ Port "+this.port;
	}

}
