/*
 * Runs an embedded Jetty server that serves Hessian services over one SSL connector in two
 * contexts, one behind BASIC authentication and one open, and advertises named services over
 * multicast DNS on each local address found. The constructor builds the server, thread pool,
 * security handler and contexts first, then adds the SSL connector to that server. start()
 * launches Jetty, reads back the bound port, then starts a NetworkInterfacesFinderThread whose
 * listener creates one JmDNS instance per address and registers every indexed service on it.
 * registerZeroConf, deregisterZeroConf and the listener all work under registeringServicesLock on
 * the shared jmdnsMap and the name-to-ServiceInfoContainer index. stop() reverses start().
 */
package com.ti.education.shiny;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianRuntimeException;
import com.caucho.hessian.server.HessianServlet;
import com.ti.education.shiny.utils.networkinterfacesfinder.INetworkInterfacesListener;
import com.ti.education.shiny.utils.networkinterfacesfinder.NetworkInterfacesFinderThread;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.security.SecurityHandler;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

/**
 * This project is a server side implementation of the Shiny 2.0 protocol. It
 * makes use of the HessianServlet implementation available from Caucho and a
 * JmDNS implementation.
 * 
 */
public class Shiny
{
   /**
    * Context path for services that need no login; addInterface prefixes it to pathSpec when
    * needsAuthentication is false.
    */
   public static final String NON_AUTHENTICATED_CONTEXT_PATH = "/unauthenticated";

   /**
    * Context path protected by the BASIC constraint built in configureNetwork;
    * setStaticContentDirectoryRoot also mounts static files here.
    */
   public static final String AUTHENTICATED_CONTEXT_PATH = "/hessian";

   public static final String SEPARATOR_IDENTIFIER = "@";

   /**
    * Named with the simple class name, so the logger is "Shiny" rather than the fully qualified
    * name.
    */
   protected static final Logger LOGGER = Logger.getLogger(Shiny.class.getSimpleName());

   /**
    * Filled by MessageFormat; serviceType "http" gives "_http._tcp.local.".
    */
   private static final String SERVICE_TYPE_PATTERN = "_{0}._tcp.local.";

   /**
    * Zero lets the OS pick a free port when the server starts; the constructor turns any
    * non-positive port into this value.
    */
   private static final int DEFAULT_PORT = 0;

   /**
    * Multiplies minConnections to get the pool's maximum thread count; minConnections 4 gives a
    * pool of 4 to 20 threads.
    */
   private static final int MAX_CONNECTIONS_FACTOR = 5;

   /**
    * Maps Hessian client failures onto standard exceptions: HessianRuntimeException becomes an
    * IOException, HessianConnectionException an IllegalArgumentException, and any other exception
    * is returned unchanged. The HessianRuntimeException test runs first, so an exception matching
    * both tests becomes an IOException. The new exceptions carry fixed messages and do not wrap
    * the one passed in.
    */
   public static Exception fromHessianException(Exception e)
   {
      Exception javaException = e;
      if (e instanceof HessianRuntimeException)
      {
         javaException = new IOException("Connection lost in either host or client...");
      }
      else if (e instanceof HessianConnectionException)
      {
         javaException = new IllegalArgumentException("Authentication failed, wrong user name or password...");
      }
      return javaException;
   }

   /**
    * The map of the jmdns running instances by ip addresses.
    */
   protected final Map<InetAddress, JmDNS> jmdnsMap = Collections.synchronizedMap(new HashMap<InetAddress, JmDNS>());

   /**
    * The mutex to synchronize the services registration process. Without it we
    * might be notified of new running jmdns instances but thesse new instances
    * might be in fact available to Shiny to register new services...
    */
   protected Object registeringServicesLock = new Object();

   /**
    * Read only by loadSecurityParams, which the constructor calls, so this map must be non-null
    * and hold SSL_KSPTH, SSL_KSFNAME, SSL_KSPWD and JTY_ACCPTRS.
    */
   protected Map<String, Object> sslValues = null;

   /**
    * One password serves as keystore password, key password and truststore password.
    */
   protected String pass = null;

   protected String ksPath = null;

   protected String ksFileName = null;

   /**
    * ksPath and ksFileName joined; the same file is used as keystore and truststore.
    */
   protected String ksLocation = null;

   /**
    * Defaults to 1 and is replaced by the JTY_ACCPTRS entry.
    */
   private int numberAcceptors = 1;

   /**
    * Volatile so a thread calling registerZeroConf or getPort sees the value written by the thread
    * that ran start or stop.
    */
   private volatile boolean started = false;

   /**
    * Holds the requested port until start, then the port the connector actually bound, which is
    * the port advertised by registerZeroConf.
    */
   private int port;

   private Server server;

   /**
    * The SSL connector, kept so the statistics getters can read it.
    */
   private org.mortbay.jetty.Connector connector;

   /**
    * The hessian http context used to add services.
    */
   private Context hessianContext;

   /**
    * Has no sessions and no security handler, so its servlets answer without credentials.
    */
   private Context nonauthenticatedContext;

   /**
    * The mortbay UserRealm
    */
   private UserRealm userRealm;

   /**
    * Created anew by each start call and used by stop and by the listener to list an interface's
    * addresses.
    */
   private NetworkInterfacesFinderThread networkInterfacesFinderThread;

   /**
    * Parent directory of the static content directory; null until setStaticContentDirectoryRoot
    * runs.
    */
   private String resourceBasePath;

   /**
    * Service name, also passed to ShinyUserRealm by configureNetwork.
    */
   private final String name;

   private final IShinyAuthenticator authenticator;

   // Hashtable is needed has serviceUrls can be accessed by multiple threads at the same time.
   private final Map<Class<?>, String> serviceUrls = new Hashtable<Class<?>, String>();

   /**
    * A single instance, so stop removes the same listener that start added.
    */
   private final NetworkInterfaceFinderListener networkInterfaceFinderListener;

   private final int findNetInterfacesTimeInterval;

   /**
    * Only stored here and returned by getConnectionTimeOutms.
    */
   private final int connectionTimeOutms;

   /**
    * Resolved once; if the lookup fails it stays null, no address equals null, and the listener
    * then never filters an address as localhost.
    */
   private final InetAddress localHost;

   private final boolean useLocalhost;

   /**
    * Only exposed through useIP().
    */
   private final boolean useIP;

   /**
    * Minimum thread count of the Jetty pool; the maximum is MAX_CONNECTIONS_FACTOR times this.
    */
   private final int minConnections;

   /**
    * Index of registered services keyed by fully qualified type plus unqualified name, e.g.
    * "_http._tcp.local.myservice"; each container records the ServiceInfo registered on each JmDNS
    * instance.
    */
   private final Map<String, ServiceInfoContainer> registeredFullQualifiedServiceName = Collections
            .synchronizedMap(new HashMap<String, ServiceInfoContainer>());

   /**
    * We do wan't to register the service in the given port if specified. The
    * actual port value is not known until the server is started.
    * 
    * @param name
    *           the service name
    * @param port
    *           the given port. It might be 0 in which case it is used to bind
    *           the server. Otherwise, the servlet will use this value.
    * @param useLocalhost
    *           whether to use local host inetaddress, or not
    * @param findNetInterfacesTimeInterval
    * @param connectionTimeOutms
    *           the time out in ms after which the client should consider try to
    *           connect again if connection failed
    * @param authenticator
    *           the authenticationg object
    * @param useIP
    *           whether mandating to use the InetAddress to access a service, or
    *           not
    * @param shinySSLP
    *           the host ssl parameters map
    */
   public Shiny(String name, int port, int minConnections, boolean useLocalhost,
            int findNetInterfacesTimeInterval, int connectionTimeOutms,
            IShinyAuthenticator authenticator, boolean useIP, Map<String, Object> shinySSLP)
   {
      // Ports of zero or less fall back to DEFAULT_PORT: -5 becomes 0, while 8443 is kept.
      if (port > DEFAULT_PORT)
      {
         this.port = port;
      }
      else
      {
         this.port = DEFAULT_PORT;
      }
      this.minConnections = minConnections;
      this.name = name;
      this.useLocalhost = useLocalhost;
      this.findNetInterfacesTimeInterval = findNetInterfacesTimeInterval;
      this.connectionTimeOutms = connectionTimeOutms;
      this.authenticator = authenticator;
      this.useIP = useIP;
      this.sslValues = shinySSLP;
      // A temporary is used so the final field is assigned exactly once, after the lookup either
      // succeeds or fails.
      InetAddress localHosttmp = null;
      try
      {
         localHosttmp = InetAddress.getByName("localhost");
      }
      catch (UnknownHostException e)
      {
         LOGGER.log(Level.SEVERE, "Exception while creating JmDNS instance for LocalHost : "
                  + e.getMessage());
      }
      this.localHost = localHosttmp;
      this.networkInterfaceFinderListener = new NetworkInterfaceFinderListener();
      // configureNetwork must run before configureSecurity: it creates this.server, to which
      // configureSecurity adds the connector, so the reverse order would fail on a null server.
      configureNetwork();
      configureSecurity();
      LOGGER.log(Level.INFO, "Using JmDNS version " + JmDNS.VERSION);
   }

   protected boolean useIP()
   {
      return useIP;
   }

   /**
    * we load the parameters
    */
   private void loadSecurityParams()
   {
      // Keystore directory, file name and password come from the SSL map passed to the
      // constructor.
      this.ksPath = (String) sslValues.get("SSL_KSPTH");
      this.ksFileName = (String) sslValues.get("SSL_KSFNAME");
      this.pass = (String) sslValues.get("SSL_KSPWD");
      // Adds a separator only when the path lacks a trailing slash: "/keys/" gives "/keys/ks.jks",
      // "/keys" gives "/keys" plus File.separator plus "ks.jks".
      if (this.ksPath.endsWith("/"))
      {
         this.ksLocation = this.ksPath + this.ksFileName;
      }
      else
      {
         this.ksLocation = this.ksPath + File.separator + this.ksFileName;
      }

      // Unboxed from Integer, so this entry must be present and of that type.
      this.numberAcceptors = (Integer) sslValues.get("JTY_ACCPTRS");
   }

   protected int getConnectionTimeOutms()
   {
      return connectionTimeOutms;
   }

   /**
    * We set here the authentication
    */
   protected void configureSecurity()
   {
      loadSecurityParams();
      // Binds on this.port, which is 0 unless a positive port was given, so the real port is known
      // only after the server starts.
      SslSelectChannelConnector ssl_connector = new SslSelectChannelConnector();
      ssl_connector.setPort(this.port);
      ssl_connector.setKeystore(this.ksLocation);
      ssl_connector.setReuseAddress(true);
      ssl_connector.setAcceptors(this.numberAcceptors);
      ssl_connector.setPassword(this.pass);
      ssl_connector.setKeyPassword(this.pass);
      ssl_connector.setTruststore(this.ksLocation);
      ssl_connector.setTrustPassword(this.pass);
      // Clients present no certificate; identity comes only from the BASIC realm on the
      // authenticated context.
      ssl_connector.setNeedClientAuth(false);
      ssl_connector.setWantClientAuth(false);
      // Turns on the connector counters read by the getConnections* and getRequests methods below.
      ssl_connector.setStatsOn(true);
      ssl_connector.setAllowRenegotiate(true);
      // The server's only connector, which is why start reads the port from connectors[0].
      this.server.addConnector(ssl_connector);
      this.connector = ssl_connector;
   }

   protected void configureNetwork()
   {
      this.server = new Server();
      // Thread pool sized from minConnections up to MAX_CONNECTIONS_FACTOR times it.
      QueuedThreadPool threadPool = new QueuedThreadPool();
      threadPool.setMinThreads(minConnections);
      threadPool.setMaxThreads(MAX_CONNECTIONS_FACTOR * minConnections);
      this.server.setThreadPool(threadPool);
      // Finally, we set the new Security info to be managed by the context
      Constraint constraint = new Constraint();
      constraint.setName(Constraint.__BASIC_AUTH);
      constraint.setRoles(new String[] { "Student", "Teacher" });
      constraint.setAuthenticate(true);
      ConstraintMapping cm = new ConstraintMapping();
      cm.setConstraint(constraint);
      cm.setPathSpec("/*");
      SecurityHandler sh = new SecurityHandler();
      // Credentials are checked through ShinyUserRealm with the service name and the
      // authenticator.
      this.userRealm = new ShinyUserRealm(this.name, this.authenticator);
      sh.setUserRealm(this.userRealm);
      sh.setConstraintMappings(new ConstraintMapping[] { cm });
      // Passing the server attaches each context to it; only the hessian context receives the
      // security handler.
      this.hessianContext = new Context(this.server, Shiny.AUTHENTICATED_CONTEXT_PATH,
               Context.SESSIONS);
      this.hessianContext.addHandler(sh);
      this.nonauthenticatedContext = new Context(this.server, Shiny.NON_AUTHENTICATED_CONTEXT_PATH,
               Context.NO_SESSIONS);
      // Set the logger to print only warning and above
      Logger hessianLogger = Logger.getLogger("com.caucho.hessian");
      // Lowers Hessian's own log output to warnings and above for the whole process.
      hessianLogger.setLevel(Level.WARNING);
   }

   /**
    * Set a static content directory. For this to work properly, the following
    * pattern should be implemented. If you set up a path as follow : path :
    * /home/MyUserName/myservicenameMyResources then you need to provide a URL
    * as follow by your server to the requesting Hessian Class :
    * http://[host]:[port]/myservicenameMyResources/[@]actual path[secretWord]
    * where : [@] is simply the separator identifier used between the client
    * generated secret word and the requested file location [secretWord] is the
    * secret word passed to the client by the server
    * 
    * @param path
    *           the root location of the static content
    */
   public void setStaticContentDirectoryRoot(String path)
   {
      if (null == path)
      {
         throw new IllegalArgumentException("path cannot be null !!!");
      }
      File dir = new File(path);
      // mkdirs is tried only when nothing exists at the path; an existing plain file then fails
      // the directory check below.
      if (!dir.exists() && !dir.mkdirs())
      {
         throw new RuntimeException("Cannot create '" + path + "'");
      }
      if (!dir.isDirectory())
      {
         throw new IllegalArgumentException("'" + path + "' needs to be a directory...!!!");
      }
      this.resourceBasePath = dir.getAbsoluteFile().getParent();
      this.hessianContext.setResourceBase(this.resourceBasePath);
      this.hessianContext.addServlet(new ServletHolder(new MyDefaultServlet()), "/"
               + dir.getName() + "/*");
   }

   public String getResourceBase()
   {
      return this.resourceBasePath;
   }

   /**
    * Delegates to the realm created in configureNetwork.
    */
   public void logutUser(Principal user)
   {
      this.userRealm.logout(user);
   }

   public boolean reauthenticate(Principal user)
   {
      return this.userRealm.reauthenticate(user);
   }

   /**
    * Register a service using zeroConf protocol
    * 
    * @param serviceType
    *           the service type (file, http, cute, such much...)
    * @param unqualifiedServiceName
    *           the unique serviceName as seen by zeroConf application: Shiny
    *           will ensure uniqueness accross interfaces
    * @param text
    *           the free text information contained in the serviceInfo
    */
   public void registerZeroConf(String serviceType, String unqualifiedServiceName, String text)
   {
      // Requires start() first, because this.port holds the bound port only after the server has
      // started and that port is advertised.
      if (!this.started)
      {
         throw new RuntimeException("Server cannot be registered if it is not started");
      }
      if (serviceType == null)
      {
         throw new IllegalArgumentException("serviceType cannot be null");
      }
      // serviceType "cute" and name "box1" give type "_cute._tcp.local." and index key
      // "_cute._tcp.local.box1".
      String fullQualifiedServiceType = tofullQualifiedServiceType(serviceType);
      // Weight and priority are always advertised as 0.
      int weight = 0;
      int priority = 0;
      String fullQualifiedServiceName = toFullQualifiedServiceName(fullQualifiedServiceType,
               unqualifiedServiceName);
      synchronized (this.registeringServicesLock)
      {
         // The duplicate check and the insertion run under the same lock, so two concurrent
         // registrations of one name cannot both pass.
         ServiceInfoContainer serviceInfoContainer = this.registeredFullQualifiedServiceName
                  .get(fullQualifiedServiceName);
         if (null != serviceInfoContainer)
         {
            throw new IllegalArgumentException("'" + unqualifiedServiceName
                     + "' is already registered for Service Type '" + serviceType + "'");
         }
         DummyServiceInfo serviceInfo = new DummyServiceInfo(fullQualifiedServiceType,
                  unqualifiedServiceName, this.port, weight, priority, text);
         // first, we register the service in every available interface
         serviceInfoContainer = registerServiceInAvailableInterfaces(serviceInfo);
         // then we add the registered service into the index of services
         this.registeredFullQualifiedServiceName.put(fullQualifiedServiceName, serviceInfoContainer);
      }
   }

   /**
    * Registers the service on each JmDNS instance currently in jmdnsMap. Failures are only logged,
    * so the container may hold fewer pairs than there are instances; with no instances yet, the
    * listener adds pairs later as addresses appear.
    */
   private ServiceInfoContainer registerServiceInAvailableInterfaces(DummyServiceInfo dummyServiceInfo)
   {
      ServiceInfoContainer serviceInfoContainer = new ServiceInfoContainer(dummyServiceInfo);
      Iterator<JmDNS> jmdnsIterator = this.jmdnsMap.values().iterator();
      while (jmdnsIterator.hasNext())
      {
         JmDNS jmdns = jmdnsIterator.next();
         registerServiceInJmDNSInstance(serviceInfoContainer, jmdns);
      }
      return serviceInfoContainer;
   }

   protected String ipToBroadcastableString(String ipAddr)
   {
      String ipAsText2Broadcast = "";
      if (null != ipAddr)
      {
         ipAsText2Broadcast = ipAddr.replaceAll("\\.", "-");
      }
      return ipAsText2Broadcast;
   }

   protected String broadcastableStringToIp(String ipAsText2Broadcast)
   {
      String ipAddr = "";
      if (null != ipAsText2Broadcast)
      {
         ipAddr = ipAsText2Broadcast.replaceAll("-", "\\.");
      }
      return ipAddr;
   }

   /**
    * Builds a per-interface ServiceInfo from the dashed form of that instance's address, registers
    * it, and records the pair only on success, so deregisterZeroConf unregisters only where
    * registration worked. An IOException from getInterface or registerService is logged and the
    * instance is skipped.
    */
   private void registerServiceInJmDNSInstance(ServiceInfoContainer serviceInfoContainer, JmDNS jmdns)
   {
      try
      {
         DummyServiceInfo dummyServiceInfo = serviceInfoContainer.getDummyServiceInfo();
         String ipAsText = ipToBroadcastableString(jmdns.getInterface().getHostAddress());
         ServiceInfo serviceInfo = dummyServiceInfo.toUniqueNameServiceInfo(ipAsText);
         LOGGER.log(Level.INFO, "Registering service '" + serviceInfo.getType()
                  + serviceInfo.getName() + "' in " + jmdns.getHostName() + "("
                  + jmdns.getInterface() + ")");
         jmdns.registerService(serviceInfo);
         LOGGER.log(Level.INFO, "Service registered '" + serviceInfo.getType()
                  + serviceInfo.getName() + "' in " + jmdns.getHostName() + "("
                  + jmdns.getInterface() + ")");
         serviceInfoContainer.addServiceInfoJmDNSPair(jmdns, serviceInfo);
      }
      catch (IOException ioe)
      {
         LOGGER
                  .log(Level.SEVERE,
                           "Exception while calling jmdns.registerService(serviceInfo) for "
                                    + jmdns.toString() + " : " + ioe.getMessage());
      }
   }

   /**
    * Unregister a service using zeroConf protocol
    * 
    * @param serviceType
    * @param unqualifiedServiceName
    */
   public void deregisterZeroConf(String serviceType, String unqualifiedServiceName)
   {
      // Works on any index entry, started or not; after stop has cleared the index every name is
      // unknown and this throws IllegalArgumentException.
      synchronized (this.registeringServicesLock)
      {
         String fullQualifiedServiceType = tofullQualifiedServiceType(serviceType);
         String fullQualifiedServiceName = toFullQualifiedServiceName(fullQualifiedServiceType,
                  unqualifiedServiceName);
         ServiceInfoContainer serviceInfoContainer = this.registeredFullQualifiedServiceName
                  .get(fullQualifiedServiceName);
         if (null == serviceInfoContainer)
         {
            throw new IllegalArgumentException("'" + unqualifiedServiceName
                     + "' has not been registered in service type '" + serviceType + "'");
         }
         Map<JmDNS, ServiceInfo> servicesInfoRegisteredInNetworkInterfaces = serviceInfoContainer
                  .getRegisteredServicesInNetworkInterfaces();
         Iterator<JmDNS> jmdnsIterator = servicesInfoRegisteredInNetworkInterfaces.keySet()
                  .iterator();
         while (jmdnsIterator.hasNext())
         {
            JmDNS jmdns = jmdnsIterator.next();
            ServiceInfo serviceInfo = servicesInfoRegisteredInNetworkInterfaces.get(jmdns);
            try
            {
               // An IOException from getInterface only suppresses the log line; the service is
               // still unregistered from that instance.
               LOGGER.log(Level.INFO, "Unregister '" + fullQualifiedServiceName + "' service from "
                        + jmdns.getHostName() + "@" + jmdns.getInterface());
            }
            catch (IOException ioe)
            {
            }
            jmdns.unregisterService(serviceInfo);
         }
         // Removing the key lets the same name be registered again later.
         this.registeredFullQualifiedServiceName.remove(fullQualifiedServiceName);
      }
   }

   /**
    * Add an interface through which a client can call method on the server
    * 
    * @param pathSpec
    *           the url path
    * @param serviceInterface
    *           the interface which methods can be called.
    * @param serviceClass
    *           A class which implements serviceInterface
    * @param needsAuthentication
    *           if true, then the services supplied by addInterface will need
    *           authentication.
    */
   public void addInterface(String pathSpec, Class<?> serviceInterface, Class<?> serviceClass,
            boolean needsAuthentication)
   {
      // Checks run in order: serviceClass must be a concrete class, must implement
      // serviceInterface, and serviceInterface must be an interface.
      if (serviceClass.isInterface())
      {
         throw new IllegalArgumentException("You must specify a class not an interface");
      }

      if (!serviceInterface.isAssignableFrom(serviceClass))
      {
         throw new IllegalArgumentException("serviceClass must implement serviceInterface");
      }

      if (!serviceInterface.isInterface())
      {
         throw new IllegalArgumentException("You must specify an interface not a class");
      }
      Context context2Use = (needsAuthentication) ? this.hessianContext
               : this.nonauthenticatedContext;
      // pathSpec "/calc" with authentication gives "/hessian/calc"; without it
      // "/unauthenticated/calc".
      String serviceFullURL = context2Use.getContextPath() + pathSpec;
      // Only the last URL per interface is stored, so the duplicate test compares only against it,
      // ignoring case; adding the same interface at another path is allowed and replaces the
      // stored URL.
      String anotherServiceURL = this.serviceUrls.get(serviceInterface);
      if (null != anotherServiceURL && serviceFullURL.equalsIgnoreCase(anotherServiceURL))
      {
         throw new IllegalArgumentException("This serviceInterface '"
                  + serviceInterface.getName() + "' has already been added to path '"
                  + context2Use.getContextPath() + "'");
      }
      // A new HessianServlet per call; home-class names the implementation to instantiate and
      // home-api the interface whose methods clients may call.
      Servlet hessianServlet = new HessianServlet();
      ServletHolder servletHolder = new ServletHolder(hessianServlet);
      servletHolder.setInitParameter("home-class", serviceClass.getName());
      servletHolder.setInitParameter("home-api", serviceInterface.getName());
      context2Use.addServlet(servletHolder, pathSpec + "/*");
      this.serviceUrls.put(serviceInterface, serviceFullURL);
   }

   protected String tofullQualifiedServiceType(String serviceType)
   {
      if (null == serviceType)
      {
         throw new IllegalArgumentException("serviceType cannot be null...!!!");
      }
      // Null is rejected before formatting, so both registration paths fail fast on a null type.
      return MessageFormat.format(SERVICE_TYPE_PATTERN, serviceType);
   }

   private String toFullQualifiedServiceName(String fullQualifiedServiceType,
            String unqualifiedServiceName)
   {
      // Plain concatenation with no separator, since the type already ends with ".local.".
      return fullQualifiedServiceType + unqualifiedServiceName;
   }

   /**
    * Start the actual server
    */
   public void start() throws ShinyInitException
   {
      // A second start without stop is rejected.
      if (this.started)
      {
         throw new RuntimeException("Server cannot be started as it is already started");
      }
      try
      {
         LOGGER.log(Level.INFO, "Starting Shiny...");
         if (null != this.server)
         {
            this.server.start();
            org.mortbay.jetty.Connector[] connectors = this.server.getConnectors();
            if (connectors != null && connectors.length > 0)
            {
               // Reads the actually bound port; with DEFAULT_PORT the OS picks it, so it is only
               // known now.
               this.port = connectors[0].getLocalPort();
            }
         }
         // A fresh finder thread each start; its listener creates JmDNS instances as addresses are
         // found.
         this.networkInterfacesFinderThread = new NetworkInterfacesFinderThread(
                  this.findNetInterfacesTimeInterval);
         this.networkInterfacesFinderThread.addNetworkInterfacesListener(this.networkInterfaceFinderListener);
         this.networkInterfacesFinderThread.start();
         // Set only after every step succeeded; any exception is logged, turned into
         // ShinyInitException, and leaves started false.
         this.started = true;
         LOGGER.log(Level.INFO, "Shiny started on port " + port);
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Exception while starting shiny : " + e.getMessage());
         throw new ShinyInitException();
      }
   }

   /**
    * Stop the actual server
    */
   public void stop()
   {
      if (!this.started)
      {
         throw new RuntimeException("Server cannot be stoped as it is not running");
      }
      try
      {
         // The listener is detached and the search stopped first, so no new JmDNS instance appears
         // while the existing ones are closed.
         this.networkInterfacesFinderThread.removeNetworkInterfacesListener(this.networkInterfaceFinderListener);
         this.networkInterfacesFinderThread.stopNetworkInterfacesSearch();
         synchronized (this.registeringServicesLock)
         {
            Iterator<JmDNS> jmdnsIterator = this.jmdnsMap.values().iterator();
            while (jmdnsIterator.hasNext())
            {
               JmDNS jmdns = jmdnsIterator.next();
               // Closing each instance and clearing both maps forgets all registrations, so after
               // a restart services must be registered again.
               jmdns.close();
            }
            this.registeredFullQualifiedServiceName.clear();
            this.jmdnsMap.clear();
         }
         if (null != this.server)
         {
            this.server.stop();
         }
         // Reached only if every step succeeded; otherwise the exception is logged and started
         // stays true.
         this.started = false;
      }
      catch (Exception e)
      {
         LOGGER.log(Level.SEVERE, "Exception while stopping shiny : " + e.getMessage());
      }
   }

   /**
    * @return the port on which the server is running
    */
   public int getPort()
   {
      // Before start the field may still hold the requested or zero port, so reading it is
      // refused.
      if (!started)
      {
         throw new RuntimeException("Server is not started");
      }
      return this.port;
   }

   public Object[] getNetworkIPInfo()
   {
      // Addresses that currently have a live JmDNS instance, returned as an Object array of
      // InetAddress.
      return this.jmdnsMap.keySet().toArray();
   }

   /**
    * Registers every indexed service on a newly created instance; the listener calls it under
    * registeringServicesLock before the instance goes into jmdnsMap.
    */
   protected void handleNewJmDNSFoundForNetworkInterface(JmDNS jmdns)
   {
      Iterator<String> registeredServices = this.registeredFullQualifiedServiceName.keySet()
               .iterator();
      while (registeredServices.hasNext())
      {
         String registeredService = registeredServices.next();
         ServiceInfoContainer serviceInfoContainer = this.registeredFullQualifiedServiceName
                  .get(registeredService);
         registerServiceInJmDNSInstance(serviceInfoContainer, jmdns);
      }
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnections()
    */
   public int getConnections()
   {
      // Like the getters below, reads the SSL connector's counters, which are collected because
      // configureSecurity turned statistics on.
      return this.connector.getConnections();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsOpen()
    */
   public int getConnectionsOpen()
   {
      return this.connector.getConnectionsOpen();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsOpenMax()
    */
   public int getConnectionsOpenMax()
   {
      return this.connector.getConnectionsOpenMax();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsOpenMin()
    */
   public int getConnectionsOpenMin()
   {
      return this.connector.getConnectionsOpenMin();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsRequestsAve()
    */
   public int getConnectionsRequestsAve()
   {
      return this.connector.getConnectionsRequestsAve();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsRequestsMax()
    */
   public int getConnectionsRequestsMax()
   {
      return this.connector.getConnectionsRequestsMax();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsRequestsMin()
    */
   public int getConnectionsRequestsMin()
   {
      return this.connector.getConnectionsRequestsMin();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsDurationTotal()
    */
   public long getConnectionsDurationTotal()
   {
      return this.connector.getConnectionsDurationTotal();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsDurationAve()
    */
   public long getConnectionsDurationAve()
   {
      return this.connector.getConnectionsDurationAve();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsDurationMax()
    */
   public long getConnectionsDurationMax()
   {
      return this.connector.getConnectionsDurationMax();
   }

   /**
    * @see org.mortbay.jetty.Connector#getConnectionsDurationMin()
    */
   public long getConnectionsDurationMin()
   {
      return this.connector.getConnectionsDurationMin();
   }

   /**
    * @see org.mortbay.jetty.Connector#getRequests()
    */
   public int getRequests()
   {
      return this.connector.getRequests();
   }

   /**
    * Serves the static directory mounted by setStaticContentDirectoryRoot, after dropping the
    * request's last path segment.
    */
   private class MyDefaultServlet extends DefaultServlet
   {
      private static final long serialVersionUID = 1L;

      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response)
               throws ServletException, IOException
      {
         // pathInfo "/docs/a%20b.txt/xyz" loses its last segment to become "/docs/a%20b.txt", then
         // decodes to "/docs/a b.txt".
         String pathInfo = request.getPathInfo();
         // strip the trailing client id segment before serving the file
         String pathInfoWithoutClientIDString = pathInfo.substring(0,
                  pathInfo.lastIndexOf("/"));
         pathInfoWithoutClientIDString = URLDecoder.decode(pathInfoWithoutClientIDString, "UTF-8");
         // Anything that resolves outside the served directory gets 404 instead of being served.
         if (!isInsideServedDirectory(request.getServletPath(), pathInfoWithoutClientIDString))
         {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
         }
         ((Request) request).setPathInfo(pathInfoWithoutClientIDString);
         // The parent servlet serves the file using the shortened path set just before.
         super.doGet(request, response);
      }

      /**
       * Resolves the served root as resourceBasePath plus servletPath, e.g. "/home/u" plus
       * "/svcRes", and the requested file under it; canonical forms resolve ".." and symbolic
       * links. The path must equal the root or start with root plus separator, so a sibling such
       * as "/home/u/svcResOther" is rejected.
       */
      private boolean isInsideServedDirectory(String servletPath, String relativePath)
               throws IOException
      {
         File servedRoot = new File(Shiny.this.resourceBasePath, servletPath).getCanonicalFile();
         File requested = new File(servedRoot, relativePath).getCanonicalFile();
         String rootPath = servedRoot.getPath();
         String requestedPath = requested.getPath();
         return requestedPath.equals(rootPath)
                  || requestedPath.startsWith(rootPath.endsWith(File.separator) ? rootPath
                           : rootPath + File.separator);
      }
   }

   /**
    * Reacts to the finder thread by creating or closing JmDNS instances per address, always
    * holding registeringServicesLock.
    */
   private class NetworkInterfaceFinderListener implements INetworkInterfacesListener
   {
      public void networkInterfaceAdded(NetworkInterface netInt)
      {
         List<InetAddress> inetAddresses = Shiny.this.networkInterfacesFinderThread
                  .fromNetworkInterface(netInt);
         synchronized (Shiny.this.registeringServicesLock)
         {
            for (InetAddress addr : inetAddresses)
            {
               boolean filter = false;
               // The localhost address is skipped unless useLocalhost is set.
               if (addr.equals(Shiny.this.localHost) && !Shiny.this.useLocalhost)
               {
                  filter = true;
               }
               if (!filter)
               {
                  JmDNS jmdns = null;
                  try
                  {
                     jmdns = JmDNS.create(addr);
                     LOGGER.log(Level.INFO, "Created a JmDNS instance for InetAddress " + addr);
                     // Services are registered before the instance enters jmdnsMap, all under the
                     // lock, so a concurrent registerZeroConf cannot miss this instance or
                     // register on it twice. If create fails nothing is stored.
                     handleNewJmDNSFoundForNetworkInterface(jmdns);
                     Shiny.this.jmdnsMap.put(addr, jmdns);
                  }
                  catch (IOException e)
                  {
                     LOGGER.log(Level.SEVERE, "Exception while creating JmDNS instance for addr "
                              + addr + " : " + e.getMessage());
                  }
               }
            }
         }
      }

      public void networkInterfaceRemoved(NetworkInterface netInt)
      {
         List<InetAddress> inetAddresses = Shiny.this.networkInterfacesFinderThread
                  .fromNetworkInterface(netInt);
         synchronized (Shiny.this.registeringServicesLock)
         {
            for (InetAddress addr : inetAddresses)
            {
               LOGGER.log(Level.INFO, "Removed the JmDNS instance for InetAddress " + addr);
               // Filtered or failed addresses have no entry and are skipped.
               JmDNS jmDNS = Shiny.this.jmdnsMap.remove(addr);
               // addresses that were filtered or failed have no JmDNS instance
               if (null == jmDNS)
               {
                  continue;
               }
               // Drops this instance's pair from every container so later deregistration does not
               // touch a closed instance.
               Iterator<String> registeredServices = Shiny.this.registeredFullQualifiedServiceName
                        .keySet().iterator();
               while (registeredServices.hasNext())
               {
                  String registeredService = registeredServices.next();
                  ServiceInfoContainer serviceInfoContainer = Shiny.this.registeredFullQualifiedServiceName
                           .get(registeredService);
                  serviceInfoContainer.removeServiceInfoJmDNS(jmDNS);
               }
               try
               {
                  // A failure to close is ignored; the instance is already out of the map and the
                  // containers.
                  jmDNS.close();
               }
               catch (IOException ioe)
               {
               }
            }
         }
      }
   }
}
