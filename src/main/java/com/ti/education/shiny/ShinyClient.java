/*
 * Finds services advertised over multicast DNS and builds Hessian proxies that call them over
 * HTTPS. findZeroConf records a service type and attaches a HostFinder listener to every JmDNS
 * instance in jmdnsMap, and handleNewJmDNSFoundForNetworkInterface replays the recorded types onto
 * instances that appear later. Each HostFinder starts a resolver thread per added service, keeps
 * its own map of resolved instances, and tells the registered ServiceInHostListeners about found
 * or lost hosts on short-lived threads. The factory field stays null until configureNetwork runs,
 * so the methods that use it fail before then. Every connection the factory opens is wrapped so
 * that the last non-200 status per URL can be read back through getLastKnownStatus4Connection2Url.
 */
package com.ti.education.shiny;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianURLConnectionFactory;
import com.sun.net.ssl.internal.ssl.Provider;
import com.ti.education.shiny.utils.ServiceInHostListener;
import com.ti.education.shiny.utils.ShinyServiceInfoResolvedListener;
import com.ti.education.shiny.utils.ShinyServiceInfoResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ShinyClient extends Shiny {


	/**
	 * Created in configureNetwork; setUser, setPassword, getBasicAuth, create and
	 * getConnectTimeout dereference it without a check.
	 */
	private HessianProxyFactory factory;

	/**
	 * Every access goes through the synchronized methods of this client, so an iteration in a fire
	 * method never overlaps an add or a remove.
	 */
	private final List<ServiceInHostListener> listeners = Collections.synchronizedList(new ArrayList<ServiceInHostListener>());		
	/**
	 * Types asked for through findZeroConf, kept so that JmDNS instances found later get the same
	 * listeners.
	 */
	private final List<String> fullQualifiedServiceType2Find = Collections.synchronizedList(new LinkedList<String>());

	
	/**
	 * Filled by HostFinder.serviceAdded and emptied by stop() once each resolver has been told to
	 * stop.
	 */
	private final List<ShinyServiceInfoResolver> fullQualifiedServiceNameInfoResolverList = Collections.synchronizedList(new ArrayList<ShinyServiceInfoResolver>());
	private byte [] clientID;
	/**
	 * Cache of the text form of clientID, filled on first use by getClientIDString.
	 */
	private String clientIDAsString;
	private final boolean identifyHost;
	
	/**
	 * Holds only URLs whose most recently destroyed connection ended with a status other than 200;
	 * a missing entry means 200.
	 */
	private final Map<String, Integer> url2LastKnownConnectionStatusCode = Collections.synchronizedMap(new HashMap<String, Integer>());

	/**
	 * The array reference is stored as given, so getClientID returns that same array and later
	 * changes by the caller show through.
	 */
	public ShinyClient(String name, byte [] clientID, boolean useLocalhost, int findNetInterfacesTimeInterval,	int connectionTimeOutms,  boolean identifyHost, boolean useIP,Map<String, Object> shinySSLP) {
		super(name, -1, -1, useLocalhost, findNetInterfacesTimeInterval, connectionTimeOutms, null, useIP, shinySSLP);
		this.clientID = clientID;
		this.identifyHost = identifyHost;		
	}

	public void setUser(String user) {		
		factory.setUser(user);
	}

	public void setPassword(String password) {		
		factory.setPassword(password);
	}

	public String getBasicAuth() {		
		return factory.getBasicAuth();
	}


	@Override
	public void start() throws ShinyInitException {
		// Both setters are called on the class, not on an instance, so these settings are shared
		// by everything that uses ServiceFoundInHost.
		ServiceFoundInHost.setIdentifyHost(identifyHost);
		ServiceFoundInHost.setUseIP(useIP());
		super.start();
	}

	@Override
	public void stop() {
		// Iterating a synchronized list needs its lock held by hand. Clearing it inside the same
		// lock means a resolver added during the loop cannot escape being stopped.
		synchronized (fullQualifiedServiceNameInfoResolverList) {
			for (ShinyServiceInfoResolver listener : fullQualifiedServiceNameInfoResolverList) {
				listener.stopServiceInfoResolver();
			}
			fullQualifiedServiceNameInfoResolverList.clear();
		}
		super.stop();
	}


	public void findZeroConf(final String serviceType) {
		String fullQualifiedServiceType = tofullQualifiedServiceType(serviceType);

		// Adding the listeners and recording the type happen under one lock, so they stay paired
		// with respect to other code that takes registeringServicesLock.
		synchronized (registeringServicesLock) {
			registerListener4ServiceInAvailableInterfaces(fullQualifiedServiceType);
			fullQualifiedServiceType2Find.add(fullQualifiedServiceType);
		}
	}

	private void registerListener4ServiceInAvailableInterfaces(final String fullQualifiedServiceType) {
		Iterator<JmDNS> jmdnsIterator = jmdnsMap.values().iterator();
		while (jmdnsIterator.hasNext()) { 
			JmDNS jmdns = jmdnsIterator.next();
			registerListener4ServiceInJmDNSInstance(fullQualifiedServiceType, jmdns);			
		}		
	}

	private void registerListener4ServiceInJmDNSInstance(final String fullQualifiedServiceType, JmDNS jmdns) {		
		try {
			// getHostName and getInterface can throw IOException. Only this log line depends on
			// them, so the exception is dropped and the listener is still added.
			LOGGER.log(Level.INFO, "Adding service listener for service "+ fullQualifiedServiceType+" in "+  jmdns.getHostName() + "@"+ jmdns.getInterface());
		} catch (IOException ioe) {
			
		}
		// A fresh HostFinder is made for each type on each JmDNS instance, so each pair has its
		// own discoveredHosts map. The same instance seen on two interfaces is reported once per
		// interface.
		jmdns.addServiceListener(fullQualifiedServiceType, new HostFinder(jmdns));		
	}

	@Override
	protected void handleNewJmDNSFoundForNetworkInterface(JmDNS jmdns) {
		for (String fullQualifiedServiceType : fullQualifiedServiceType2Find) {
			registerListener4ServiceInJmDNSInstance(fullQualifiedServiceType,jmdns);
		}
	}		
	
	public synchronized  void addListener(ServiceInHostListener l) {
		listeners.add(l);
	}

	public synchronized  void removeListener(ServiceInHostListener l) {
		listeners.remove(l);
	}

	/**
	 * Runs on the notify threads started by HostFinder. Being synchronized, the listeners are
	 * called one event at a time.
	 */
	public synchronized void fireServiceInHostFound(String host, int port, 
			String serviceInHostRealname, 
			String serviceInHostDisplayname) { 
		for (ServiceInHostListener l : listeners) {		
			l.serviceInHostFound(host, port, serviceInHostRealname, serviceInHostDisplayname);
		}
	}


	public synchronized void fireServiceInHostLost(String host, int port, 
			String serviceInHostRealname, String serviceInHostDisplayname){ 
		for (ServiceInHostListener l : listeners) {		
			l.serviceInHostLost(host,port, serviceInHostRealname, serviceInHostDisplayname);
		}
	}


	public Object create(final Class<?> api, String urlName)
			throws MalformedURLException {				 
		return factory.create(api, urlName);
	}


	public String getShinyHostUrl(String host, int portNum, String serviceUrlSuffix) {
		return getShinyHostUrl(host, portNum, AUTHENTICATED_CONTEXT_PATH, serviceUrlSuffix);
	}
	public String getShinyHostUrl(String host, int portNum, String contextPath, String serviceUrlSuffix) {
		// Nothing is inserted between contextPath and serviceUrlSuffix, so the caller must supply
		// the slashes.
		return "https://" + host + ":" + portNum + contextPath+ serviceUrlSuffix + "/" + getClientIDString();
	}

	@Override
	protected void configureNetwork() {

		factory = new HessianProxyFactory();
		// The custom connection factory wraps each connection so that destroy() records its status
		// code in url2LastKnownConnectionStatusCode.
		ShinyHessianURLConnectionFactory shinyHessianConnectionFactory = new ShinyHessianURLConnectionFactory();
		shinyHessianConnectionFactory.setHessianProxyFactory(factory);

		factory.setConnectionFactory(shinyHessianConnectionFactory);
		// Overloading lets Hessian tell apart remote methods that share a name but differ in their
		// parameters.
		factory.setOverloadEnabled(true);
		// The single configured timeout serves as both the connect and the read limit.
		long timeOut = getConnectionTimeOutms();
		factory.setConnectTimeout(timeOut);
		factory.setReadTimeout(timeOut);

	}

	@Override
	protected void configureSecurity() {
		Security.addProvider(new Provider());

		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) {					
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "Security has not been initialized", e);
		}

		try {
			sc.init(null, trustManagers, new SecureRandom());
		} catch (KeyManagementException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "Security has not been initialized", e);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	public long getConnectTimeout() {
		return factory.getConnectTimeout();
	}

	public void setConnectTimeout(long timeout) {	
		// Fails with an IllegalStateException rather than a NullPointerException when
		// configureNetwork has not run yet.
		if (null == factory) {
			throw new IllegalStateException("Factory is null...");
		} 
		factory.setConnectTimeout(timeout);
	}

	/**
	 * Listens to one JmDNS instance for one service type. Resolved services are keyed by instance
	 * name so that each instance is reported found once and lost once.
	 */
	private class HostFinder implements ServiceListener, ShinyServiceInfoResolvedListener {

		private final Map<String, ServiceFoundInHost> discoveredHosts = Collections.synchronizedMap(new HashMap<String, ServiceFoundInHost>());

		private JmDNS jmdns;

		public HostFinder(JmDNS jmdns) {
			this.jmdns = jmdns;
		}		

		/**
		 * Prefers the fuller text built from the ServiceInfo. It falls back to "['type' , 'name']"
		 * when that text is null or blank, for instance when no address is known yet.
		 */
		private String displayStringFromServiceEvent(ServiceEvent event) {
			String displayString = "NULL event";
			if (null != event) {
				String type = event.getType();
				String name = event.getName();				
				displayString = "'"+type+"' , '"+ name +"'"; 
				ServiceInfo serviceInfo = event.getInfo();
				String serviceInfoDisplay = displayStringFromServiceInfo(serviceInfo); 				
				if (null != serviceInfoDisplay && serviceInfoDisplay.trim().length() > 0) {
					displayString = serviceInfoDisplay;
				}				
			}	
			return "[" + displayString+"]";
		}

		private String displayStringFromServiceInfo(ServiceInfo serviceInfo) {
			String displayString = null;
			if (null != serviceInfo) {
				String instanceName = serviceInfo.getName();
				InetAddress hostAddress = serviceInfo.getInetAddress();
				if (hostAddress!= null) {
					String hostName = hostAddress.getCanonicalHostName(); //can return the hostName in diferent ways 
																			//depending is the URL is resolved or not
																			//if it is not resolved it will return the ip address
																			//if it is resolved the canonical host name
				
					
					int portNum = serviceInfo.getPort();
					displayString = instanceName + "@" + hostName + "(" + hostAddress.getHostAddress()  + ")" + ":"  + portNum ;
				}		
			}
			return displayString;
		}

		/**
		 * An added event carries no address yet. The resolver thread resolves it and calls
		 * serviceInfoResolved on this HostFinder. The resolver is kept in the outer list so that
		 * stop() can halt it.
		 */
		public void serviceAdded(ServiceEvent event) {

			String logMsg = displayStringFromServiceEvent(event);			
			LOGGER.log(Level.INFO, "service Added " + logMsg + " - Creating a ServiceInfoResolver Thread ");
			String type = event.getType();
			String name = event.getName();
		    ShinyServiceInfoResolver serviceInfoResolverThread = new ShinyServiceInfoResolver(type, name, this.jmdns, this);
		    fullQualifiedServiceNameInfoResolverList.add(serviceInfoResolverThread);
		    serviceInfoResolverThread.start();
		    
		}

		/**
		 * serviceResolved and serviceInfoResolved both lead to addServiceHost. Whichever arrives
		 * first reports the host, and the later one is only logged as a duplicate.
		 */
		public void serviceResolved(ServiceEvent event) {
			String logMsg = displayStringFromServiceEvent(event);
			LOGGER.log(Level.INFO, "service Resolved " + logMsg);
			ServiceInfo info = event.getInfo();
			addServiceHost(info);		
		}

		public void serviceInfoResolved(String type, String name,ServiceInfo serviceInfo) {
			String logMsg = "[" + displayStringFromServiceInfo(serviceInfo) +"]";
			LOGGER.log(Level.INFO, "serviceInfo Resolved " + logMsg);	
			addServiceHost(serviceInfo);
		}

		/**
		 * Removal is keyed by the instance name. An event whose ServiceInfo is null is ignored
		 * entirely.
		 */
		public void serviceRemoved(ServiceEvent event) {

			ServiceInfo serviceInfo = event.getInfo();
			if (serviceInfo != null) {

				synchronized (discoveredHosts) {					
					String instanceUniqueName = serviceInfo.getName();
					String logMsg = displayStringFromServiceEvent(event);
					// Only instances added earlier through addServiceHost produce a lost
					// notification.
					ServiceFoundInHost serviceFoundInHost = discoveredHosts.remove(instanceUniqueName);
					if (null != serviceFoundInHost) {
						LOGGER.log(Level.INFO,"Removing Host '" + serviceFoundInHost + "'");	
						final String hostName2Use = serviceFoundInHost.getHostName2Use();
						final String realName = serviceFoundInHost.getRealServiceName();
						final int portNum = serviceFoundInHost.getPort();
						final String name2Display2Use = serviceFoundInHost.getServiceName2Display();

						// Listeners are called on a new thread, so this JmDNS callback returns
						// without waiting for them.
						Thread notifyServiceThread = new Thread() {
							@Override
							public void run() {								
								fireServiceInHostLost(hostName2Use,portNum,realName, name2Display2Use);
							}					
						};
						notifyServiceThread.setName("notifyServiceRemovedThread");
						notifyServiceThread.start();
					} else {
						LOGGER.log(Level.INFO,"Cannot remove '" + logMsg + "', it has not been added before ...");							
					}
				}				
			}
		}

		private void addServiceHost(ServiceInfo serviceInfo) {
			if (serviceInfo != null) {
				// Holding the map's lock makes the get-then-put atomic when resolver callbacks and
				// JmDNS callbacks arrive together.
				synchronized (discoveredHosts) {
					String newHost = displayStringFromServiceInfo(serviceInfo);
					String instanceUniqueName = serviceInfo.getName();
					ServiceFoundInHost serviceFoundInHost = discoveredHosts.get(instanceUniqueName);
					if (null == serviceFoundInHost) {												
						String hostIPAddrResolvedByService = serviceInfo.getInetAddress().getHostAddress();					
						String hostNameResolvedByService = serviceInfo.getInetAddress().getCanonicalHostName();						
						int portNumResolvedByService = serviceInfo.getPort();
						String realServiceNameDefinedInProperty = serviceInfo.getPropertyString(DummyServiceInfo.REAL_NAME_ATTR_KEY);

						// The text after the last '@' in the instance name goes through
						// broadcastableStringToIp and is compared with the address JmDNS resolved.
						// With no '@' present, lastIndexOf gives -1 and the whole name is used.
						String ipAddrEmbeddedInServiceName = broadcastableStringToIp(instanceUniqueName.substring(instanceUniqueName.lastIndexOf("@")+1));
						if (!hostIPAddrResolvedByService.equals(ipAddrEmbeddedInServiceName)) {
							LOGGER.log(Level.INFO,"Multicast error: the IP addr embedded in service name (" + ipAddrEmbeddedInServiceName + ") is diferent than the host IP addr resolved by service (" + hostIPAddrResolvedByService + "), Using the IP addr embedded in service name");
							//if a multicast error occur, it could be possible that the IP addr
							//embedded in the name is different than the host IP Addr, in this case 
							// most likely the real Host is the one defined in the service name, 
							hostIPAddrResolvedByService = ipAddrEmbeddedInServiceName;
							// Once the addresses disagree, the value taken from the name serves as
							// both the IP and the host name, so no reverse lookup result is used.
							hostNameResolvedByService = ipAddrEmbeddedInServiceName;
						}

						if (null == realServiceNameDefinedInProperty) {
							LOGGER.log(Level.SEVERE,"null class name was returned....");
							// Fallback real name is everything before the last '@', for example
							// "Calc@xyz" gives "Calc".
							realServiceNameDefinedInProperty = instanceUniqueName.substring(0,instanceUniqueName.lastIndexOf("@"));
						} 							

						serviceFoundInHost = new ServiceFoundInHost(instanceUniqueName, hostIPAddrResolvedByService, hostNameResolvedByService, realServiceNameDefinedInProperty, portNumResolvedByService);
						discoveredHosts.put(instanceUniqueName, serviceFoundInHost);
						LOGGER.log(Level.INFO,"Added Host '" + serviceFoundInHost + "'");
						final String hostName2Use = serviceFoundInHost.getHostName2Use();
						final String name2Display2Use = serviceFoundInHost.getServiceName2Display();
						final String realName2Use = realServiceNameDefinedInProperty;
						// Locals are copied into finals so the anonymous thread can read them
						// after this lock is released.
						Thread notifyServiceThread = new Thread() {
							@Override
							public void run() {
								fireServiceInHostFound(hostName2Use, portNumResolvedByService, realName2Use, name2Display2Use);
							}					
						};
						notifyServiceThread.setName("notifyServiceAddedThread");
						notifyServiceThread.start();


					} else {	
						LOGGER.log(Level.INFO,"'" + newHost + "' is already in the discoveredHosts map...");
					}						
				}			
			}
		}

	}
	/**
	 * Computed on first call and reused afterwards. clientID is read only at that moment, so later
	 * changes to the array do not alter the URL text.
	 */
	private String getClientIDString() {
		if (null == clientIDAsString) {
			clientIDAsString = ShinyServiceUtils.fromClientIDAsBytes(clientID);
		}		
		return clientIDAsString;
	}

	public byte [] getClientID() {	
		return clientID;
	}
	

	/**
	 * Returns 200 for URLs never seen or whose last connection succeeded. The key must match
	 * URL.toString() of the URL that was opened.
	 */
	public int getLastKnownStatus4Connection2Url(String url) {		
		int status = HttpURLConnection.HTTP_OK;
		Integer statusAsInteger = url2LastKnownConnectionStatusCode.get(url);		
		if (null != statusAsInteger) {
			status = statusAsInteger;
		} 		
		return status;
	}
	
	/**
	 * Delegates opening to the Hessian superclass and returns the result wrapped.
	 */
	private class ShinyHessianURLConnectionFactory extends HessianURLConnectionFactory {
		@Override
		public HessianConnection open(URL url) throws IOException {			
			HessianConnection hessianConnection = super.open(url);
			return new ShinyHessianConnection(hessianConnection, url.toString());
		}

	}
	
	/**
	 * Every call is passed straight to the wrapped connection. Only destroy() adds anything, by
	 * recording the final status.
	 */
	private class ShinyHessianConnection implements HessianConnection {

		private final HessianConnection innerHessianConnection;
		private final String url;

		public ShinyHessianConnection(HessianConnection innerHessianConnection, String url) {		
			// Both arguments are required, and the status map is keyed by the url string.
			if (null != innerHessianConnection && null != url) {
				this.innerHessianConnection = innerHessianConnection;
				this.url = url;
			} else{
				throw new IllegalArgumentException("innerHessianConnection cannot be null.... !!!!");
			}
		}

		public void addHeader(String key, String value) { 
			innerHessianConnection.addHeader(key, value);
		}

		public OutputStream getOutputStream() throws IOException {			
			return innerHessianConnection.getOutputStream();
		}

		public void sendRequest() throws IOException {
			innerHessianConnection.sendRequest();
		}

		public int getStatusCode() {			
			return innerHessianConnection.getStatusCode();
		}

		public String getStatusMessage() {			
			return innerHessianConnection.getStatusMessage();
		}

		public InputStream getInputStream() throws IOException {			
			return innerHessianConnection.getInputStream();
		}

		public void close() throws IOException {							
			innerHessianConnection.close();
		}

		public void destroy() throws IOException {		
			innerHessianConnection.destroy();
			// The inner connection is destroyed first, then its status code is read and recorded.
			updatemap();
		}

		private void updatemap() {			
			int statusCode = this.innerHessianConnection.getStatusCode();			
			// Example: a 401 stores url → 401, and a later 200 on the same URL removes the entry,
			// so getLastKnownStatus4Connection2Url reports 200 again.
			if (HttpURLConnection.HTTP_OK != statusCode) {
				ShinyClient.this.url2LastKnownConnectionStatusCode.put(this.url, statusCode);
			} else {
				ShinyClient.this.url2LastKnownConnectionStatusCode.remove(this.url);
			}			
		}		
	}



}
