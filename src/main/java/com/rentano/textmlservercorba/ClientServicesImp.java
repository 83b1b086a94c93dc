/*
 * Keeps one authenticated TEXTML server connection per server name and SSL flag, and hands out
 * service objects built on that connection. Login only stores the credentials and arms the connect
 * methods. The first connect for a key builds an ORB, resolves the login attendant, exchanges
 * protocol versions, authenticates by password or by Kerberos through the server's GSSAPI object,
 * and caches the attendant, server and ORB. Later connects for the same key reuse the cached
 * server, and Logout logs out every cached entry and empties the cache. The public entry points
 * synchronize on the instance, which also guards the cache and the credential fields.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.ByteArrayHolder;
import com.Ixiasoft.Textml4.GSSAPI;
import com.Ixiasoft.Textml4.GSSAPIHolder;
import com.Ixiasoft.Textml4.LoginAttendant;
import com.Ixiasoft.Textml4.LoginAttendantHelper;
import com.Ixiasoft.Textml4.Server;
import com.Ixiasoft.Textml4.ServerHolder;
import com.rentano.textmlserver.ClientServices;
import com.rentano.textmlserver.ClientServicesInit;
import com.rentano.textmlserver.IxiaMetaServices;
import com.rentano.textmlserver.IxiaPowerServices;
import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;

public class ClientServicesImp extends ClientServices implements ClientServicesInit{
	static private Logger logger = Logger.getLogger(ClientServicesImp.class.getName());

	/**
	 * Version sent to the server in ExchangeProxyVersion and compared with the version the server
	 * returns; its major and minor parts are read through Utils.
	 */
	public static int	s_proxyVersion = 0x1b1;
	/**
	 * Version boundary that decides whether GetServer asks the server for a GSSAPI object or goes
	 * straight to password login.
	 */
	public static int	s_gssapiVersion = 0x19c;
	
	/**
	 * Version reported by the most recent uncached connect; each new server connection overwrites
	 * it, and GetServer reads it for the GSSAPI decision.
	 */
	public int serverVersion = 0;

    private final static String TEXTMLSERVER_INSTANCE = "TextmlServer";
	
	private static final int TEXTML_API_OK								= 0;
	private static final int TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_REQ	= 2;
	private static final int TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_LOCAL = 3;
	
	/**
	 * Cache key: two keys match when both server names are null or equal and the SSL flags match,
	 * so null and "localhost" are separate entries even though both reach the local server.
	 */
	static class HashKey
	{
		public HashKey(String serverName, boolean isSecure)
		{
			m_serverName = serverName;
			m_secureConnection = isSecure;
		}

		public int hashCode()
		{
			return java.util.Objects.hashCode(m_serverName) + m_secureConnection.hashCode();
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof HashKey)) return false;
			HashKey other = (HashKey)o;

			return java.util.Objects.equals(m_serverName, other.m_serverName) && m_secureConnection.equals(other.m_secureConnection);
		}

		private String m_serverName;
		private Boolean m_secureConnection;
	}

	/**
	 * Object key appended to the TextmlServer initial reference; Init can change it, but only ORBs
	 * built after the change use the new key.
	 */
	private String _instance = TEXTMLSERVER_INSTANCE;//default
	private static final String	m_corbaServer = "localhost";
	private static final String m_corbaServerPort = "2500";

	/**
	 * Stores the credentials without contacting any server; every connect method throws until this
	 * has run.
	 */
	public synchronized void Login(String domain, String username, String password)
	{
      this.domainName = domain;
      this.userName = username;
      this.password = password;
		m_prelogin = true;
	}

	public synchronized void Logout()
	{
      logger.trace("Logout");
		m_prelogin = false;
		
		// A server that can't be reached makes logout throw; the cache is emptied all the same,
		// so a later connect logs in again.
		try {
		for(TextmlCorbaCacheBean cache : m_cache.values()) {
			cache.logout();
		}
		}
		finally {
		m_cache.clear();
		}
	}

	/**
	 * Authenticates with Kerberos: logs in through JAAS, trades GSS tokens with the server's
	 * GSSAPI object until the context is established, and then asks that object for the Server.
	 * Returns -1 when a transfer or GetServer reports a negative status, and GetServer's status
	 * otherwise.
	 */
	private int CreateGSSAPIConnection(GSSAPI gssapi, LoginAttendant attendant, String serverName, ServerHolder serverHolder) throws LoginException, GSSException
	{		
		int					gssStatus = 0;

		Oid krb5Mech = new Oid("1.2.840.113554.1.2.2");

      //user and password as Object
		Object 				myCreds  = null;

		//Instantiate GlobalUserName from names of strings
		StringBuffer fullUserName = new StringBuffer(this.userName);
		// The domain must be non-null; an empty domain leaves the bare user name, otherwise the
		// realm is appended in upper case, e.g. user "ann" with domain "corp" gives "ann@CORP".
		if (domainName.length() != 0)
		{
			fullUserName.append("@");
			fullUserName.append(domainName.toUpperCase());
		}
		
		// Makes GSS take its credentials from the Subject passed to doAs below instead of
		// acquiring its own; the property applies to the whole JVM.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");

		// Needs a JAAS configuration entry with this name; without one LoginContext throws
		// LoginException, which GetServer turns into a TextmlserverError.
		LoginContext loginContext = new LoginContext ("TextmlClientLogin", 
				new LoginCallbackHandler (fullUserName.toString(), this.password));
		loginContext.login();
		Subject mySubject = loginContext.getSubject();
		
		// Builds the host-based service name, e.g. a null server name with local host "ws1" gives
		// "TextmlServer@ws1:2500"; the default port is added only when the name has no colon.
		String textmlServerName = (serverName == null) ? m_corbaServer : serverName;
		if (textmlServerName.toLowerCase().contains("localhost")) {
			try {
				// The whole name is lowercased before the replacement; if the local host name
				// can't be resolved, the name keeps "localhost".
				textmlServerName = textmlServerName.toLowerCase().replace("localhost", InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e) {				
				e.printStackTrace();
			}
		}
		if (textmlServerName.indexOf(":") == -1)
		{
			textmlServerName = textmlServerName + ":" + m_corbaServerPort;
		}
		String serviceName = TEXTMLSERVER_INSTANCE + "@" + textmlServerName;
		
		//Create the empty context + Name instance (based on the service name)
		GSSManager manager = GSSManager.getInstance();
		GSSName gssName = manager.createName(serviceName, GSSName.NT_HOSTBASED_SERVICE);
		GSSContext gssContext = manager.createContext(gssName, krb5Mech, null, GSSContext.DEFAULT_LIFETIME);

		ByteArrayHolder recvTokenHolder = new ByteArrayHolder();
		byte[] sendTokenBytes = new byte[0];
		
		boolean isContextComplete = false;
			
		// Each round passes the last token received to the privileged action; a null result sends
		// nothing, and the loop ends once the context reports that it is established.
		while (isContextComplete == false) 
		{
			sendTokenBytes = Subject.doAs(mySubject, new PrivilegedActionImpl(gssContext, sendTokenBytes));
			
			// 	Send the token, get a response token from server.
			if (sendTokenBytes != null)
			{
				gssStatus = gssapi.Transfer(sendTokenBytes, recvTokenHolder);
				if (gssStatus < 0)
				{
					return -1;
				}	
			}
			
			//See if the context of security is complete.
			if (!gssContext.isEstablished())
			{
				// The server's reply becomes the input of the next round.
				sendTokenBytes = recvTokenHolder.value;
			}
			else
			{
				isContextComplete = true;
			}
		}
		
		// The Server is requested from the GSSAPI object only after the context is established.
		gssStatus = gssapi.GetServer(serverHolder);
		if (gssStatus < 0)
		{
			return -1;
		}
		
		return gssStatus;
	}

	/**
	 * Uses the cached or newly authenticated Server for the key; a null Server is reported as not
	 * connected.
	 */
	protected synchronized IxiaPowerServices InternalGetPowerServices(String serverName, boolean isSecure) throws TextmlserverError
	{
		if (m_prelogin == false)
		{
			throw TextmlserverError.MakeError("User must login before connecting");
		}
		Server server = GetServer(serverName, new byte[0], isSecure);
		if(server == null) {
			throw TextmlserverError.MakeError("User not connected.");
		}
 
		return new PowerServices(this, server);
	}
	
	protected synchronized IxiaServerServices InternalConnectServer(String serverName, boolean isSecure) throws TextmlserverError
	{
		
		logger.trace("ConnectServer [" + serverName + "]");
		try
		{
			if (m_prelogin == false)
			{
				throw TextmlserverError.MakeError("User must login before connecting");
			}

			Server server = GetServer(serverName, new byte[0], isSecure);

			// GetServer has just returned or cached an entry for this key, so the lookup finds its
			// ORB.
			ORB orb = m_cache.get(new HashKey(serverName, isSecure)).getM_orb();
			return new ServerServices(this, server, GetOrbEndPoint(serverName, isSecure), orb);
		}
		catch(SystemException e)
		{
			throw new ErrorImp("ConnectServer", e);
		}
	}
    
    /**
     * Same as the overload above, but passes the caller's client id to password login; the id
     * matters only when no entry is cached yet, because a cached server is returned as it is.
     */
    protected synchronized IxiaServerServices InternalConnectServer(String serverName, byte[] userClientId, boolean isSecure) throws TextmlserverError {
        logger.trace("ConnectServer [" + serverName + "]");
        try
        {
            if (m_prelogin == false)
            {
                throw TextmlserverError.MakeError("User must login before connecting");
            }

            Server server = GetServer(serverName, userClientId, isSecure);
            
            ORB orb = m_cache.get(new HashKey(serverName, isSecure)).getM_orb();
            return new ServerServices(this, server, GetOrbEndPoint(serverName, isSecure), orb);
        }
        catch(SystemException e)
        {
            throw new ErrorImp("ConnectServer", e);
        }
    }

	 /**
	  * Gives the corbaloc address for the key, e.g. "srv" without SSL becomes
	  * "corbaloc:iiop:1.2@srv:2500", and "srv:3000" with SSL becomes
	  * "corbaloc:ssliop:1.2@srv:3000".
	  */
	 private String GetOrbEndPoint(String serverName, boolean isSecure)
	 {
		 String servers = "";
		 
		 String iiop =  "corbaloc:iiop:1.2@";

    	if (isSecure) {
            iiop =  "corbaloc:ssliop:1.2@";
        }
    	if (serverName == null) {
            servers = iiop + m_corbaServer + ":" + m_corbaServerPort;
        } else if (serverName.indexOf(":") == -1) {
            servers = iiop + serverName + ":" + m_corbaServerPort;
        } else {
            servers = iiop + serverName;
        }    	
    	
    	return servers;    	
	 }

    /*
     * Initializes the ORB.
     */
    private ORB getOrb(String serverName, boolean isSecure) {
        // When ORB.init throws, the error is printed and thrown as ErrorImp.
        ORB orb = null;
        
        // The SSL socket options are set for every ORB, but SSL support is switched on only for
        // secure connections.
        Properties props = new Properties();
        // set the orb class
        props.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
        //set security
        props.put("jacorb.security.ssl.client.supported_options","32");
        props.put("jacorb.security.ssl.client.required_options","32");
        props.put("jacorb.ssl.server_socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLServerSocketFactory");
        props.put("jacorb.ssl.socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLSocketFactory");
        
        if ( isSecure ) {
        props.put("jacorb.security.support_ssl", "true");
        }
        
        try {

    	String iiop =  "corbaloc:iiop:1.2@";

    	if (isSecure) {
            iiop =  "corbaloc:ssliop:1.2@";
        }
    	
    	if (serverName == null) {
            // Registers the TextmlServer and QueryAnalyzer initial references at the same address
            // as the default reference; the first uses the object key held in _instance.
            orb = ORB.init( new String[] {
            		"-ORBDefaultInitRef", iiop + m_corbaServer + ":" + m_corbaServerPort,
            		"-ORBInitRef", "TextmlServer=" + iiop + m_corbaServer + ":" + m_corbaServerPort + "/" + _instance,
            		"-ORBInitRef", "QueryAnalyzer=" + iiop + m_corbaServer + ":" + m_corbaServerPort + "/QueryAnalyzer"},
            		props
            		);
    	}
        else if (serverName.indexOf(":") == -1) {
        	orb = ORB.init( new String[] {
            		"-ORBDefaultInitRef", iiop + serverName + ":" + m_corbaServerPort,
            		"-ORBInitRef", "TextmlServer=" + iiop + serverName + ":" + m_corbaServerPort + "/" + _instance,
            		"-ORBInitRef", "QueryAnalyzer=" + iiop + serverName + ":" + m_corbaServerPort + "/QueryAnalyzer"},
            		props
            		);
        } else {
        	orb = ORB.init( new String[] {
            		"-ORBDefaultInitRef", iiop + serverName,
            		"-ORBInitRef", "TextmlServer=" + iiop + serverName + "/" + _instance,
            		"-ORBInitRef", "QueryAnalyzer=" + iiop + serverName + "/QueryAnalyzer"},
            		props
            		);
        }
        } catch ( Exception x ) {
            x.printStackTrace( System.err );
            throw new ErrorImp("Calling getOrb", x);
        }
        
        return orb;
    }

    /*
     * Resolves the login attendant from the ORB's initial references.
     */
    public LoginAttendant getLoginAttendant(ORB orb) 
    {

        try {
        	// Resolves the reference name registered in getOrb, which is the constant, not the
        	// object key in _instance.
        	org.omg.CORBA.Object objRef = orb.resolve_initial_references(TEXTMLSERVER_INSTANCE);        	
        	return LoginAttendantHelper.narrow(objRef);
        } catch ( InvalidName x ) {
            throw new ErrorImp("Calling getLoginAttendant", x);
        }

    }

	/**
	 * Builds meta services directly from the stored credentials; nothing is cached or connected
	 * here, and a null or empty password is rejected.
	 */
	protected synchronized IxiaMetaServices InternalGetMetaServices(String serverName, boolean isSecure)
	{
		if (m_prelogin == false)
		{
			throw TextmlserverError.MakeError("User must login before connecting");
		}
		if ((password == null) || (password.length() == 0))
			throw new IllegalArgumentException("Invalid argument: password, cant't be null or length == 0");
		return new MetaServices(serverName, domainName, userName, password, isSecure);
	}

  /**
   * Null args or a missing "instance" key keep the current object key.
   */
  public synchronized void Init(Map<String, String> args) throws IllegalArgumentException {
      if (args != null) {
          String instanceName = args.get("instance");
          if (instanceName != null) {
              _instance = instanceName;
          }
      }
  }

	/**
	 * Logs out of all cached servers when the object is collected.
	 */
	protected void finalize()  throws Throwable
	{
		Logout();
		super.finalize();
	}

	/**
	 * Returns the cached Server when the key is present, so credentials or a client id supplied
	 * later are not used for that key until Logout clears the cache.
	 */
	private synchronized Server GetServer(String serverName, byte[] userClientId, boolean isSecure)
	{
    	HashKey key = new HashKey(serverName, isSecure);
		TextmlCorbaCacheBean bean = m_cache.get(key);
		if (bean != null)
			return bean.getM_server();
			
		ServerHolder serverHolder = new ServerHolder();
		LoginAttendant attendant = null;
		ORB orb = null;
		int stat;

		// A login that fails caches nothing, so the catch at the end destroys its ORB.
		try {
		try {
			
			// Builds a new ORB for each key; the catch at the end tears it down if anything fails
			// before the entry is cached.
			orb = getOrb(serverName, isSecure);
			attendant = getLoginAttendant(orb);
			
			//introduce the proxy version
			//Servers that do not know ExchangeProxyVersion answer with BAD_OPERATION, handled below.
			IntHolder serverVersionHolder = new IntHolder();
			stat = attendant.ExchangeProxyVersion(s_proxyVersion, serverVersionHolder);
			if (stat < 0) {
				// A status of -7 means the server rejects this proxy version, and the message
				// shows both versions; any other negative status becomes an ErrorImp with that
				// code.
				if (stat == -7) {
					throw TextmlserverError.MakeError(String.format("TEXTML Server does not support this proxy version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", 
					Utils.MAJOR_IDL_VERSION(serverVersionHolder.value),
					Utils.MINOR_IDL_VERSION(serverVersionHolder.value),
					Utils.MAJOR_IDL_VERSION(s_proxyVersion),
					Utils.MINOR_IDL_VERSION(s_proxyVersion)
					)
				);
				}
				throw new ErrorImp(stat, "Error calling ExchangeProxyVersion");
			}
			serverVersion = serverVersionHolder.value;
			// Only a reported 400 or a different major version throws; a lower minor with the same
			// major passes the outer test but is not rejected.
			if (serverVersionHolder.value == 400 || Utils.MAJOR_IDL_VERSION(serverVersionHolder.value) != Utils.MAJOR_IDL_VERSION(s_proxyVersion) ||
					Utils.MINOR_IDL_VERSION(serverVersionHolder.value) < Utils.MINOR_IDL_VERSION(s_proxyVersion)) {
					if (serverVersionHolder.value == 400 || Utils.MAJOR_IDL_VERSION(serverVersionHolder.value) != Utils.MAJOR_IDL_VERSION(s_proxyVersion)) {
						throw TextmlserverError.MakeError(	String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.",
									Utils.MAJOR_IDL_VERSION(serverVersionHolder.value),
									Utils.MINOR_IDL_VERSION(serverVersionHolder.value),
									Utils.MAJOR_IDL_VERSION(s_proxyVersion),
									Utils.MINOR_IDL_VERSION(s_proxyVersion)
								)
						);
					}
			}
		}	 	
		catch(BAD_OPERATION bo) {
			//If the remote server is working on the older version or the new version which is incompatible with the current client library
			//then call to the ExchangeProxyVersion returns in BAD_OPERATION error
			throw TextmlserverError.MakeError(String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", 
				Utils.MAJOR_IDL_VERSION(400),
				Utils.MINOR_IDL_VERSION(400),
				Utils.MAJOR_IDL_VERSION(s_proxyVersion),
				Utils.MINOR_IDL_VERSION(s_proxyVersion)
				)
			);
		 } 
		 catch(COMM_FAILURE cf) 
		 {
			 // Failures are told apart only by these numbers appearing in the exception text; any
			 // other is a connection failure too.
			 if(cf.toString().contains("201")){
				 throw new ErrorImp("Connection failure.", cf);				 
			}
			else if (cf.toString().contains("208"))
			{
				throw new ErrorImp("Connection abort", cf);
			}
			else if (cf.toString().contains("209"))
			{
				throw new ErrorImp("Create listener failed", cf);
			}
			else
			{
				throw new ErrorImp("Connection failure.", cf);
			}
		 }

		 int status = TEXTML_API_OK;

		 //Instantiate GlobalUserName from names of strings
		 StringBuffer fullUserName = new StringBuffer(this.userName);
		 // Unlike the Kerberos path, the domain is appended here as given, e.g. "ann@corp".
		 if (domainName.length() != 0)
		 {
			 fullUserName.append("@");
			 fullUserName.append(domainName);
		 }

		 // Servers that fall below s_gssapiVersion by this test get a password login; all others
		 // are asked for a GSSAPI object, whose status picks the method.
		 if (Utils.MAJOR_IDL_VERSION(serverVersion) <= Utils.MAJOR_IDL_VERSION(s_gssapiVersion) && (Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(s_gssapiVersion)))
		 {
			 status = attendant.Login(fullUserName.toString(), password, userClientId, serverHolder);
		 }
		 else
		 {
			 try {
				 GSSAPIHolder gssapiHolder = new GSSAPIHolder();
				 int gssapiStatus = attendant.GetGSSAPI(gssapiHolder);
				 GSSAPI gssapi = gssapiHolder.value;

				 // Kerberos-required fails when the GSS exchange fails, Kerberos-local falls back
				 // to password login, OK uses password login directly, and any other status fails.
				 if (gssapiStatus == TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_REQ || gssapiStatus == TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_LOCAL)
				 {
					 int ret = CreateGSSAPIConnection(gssapi, attendant, serverName, serverHolder);

					 if (ret < 0)
					 {
						 if (gssapiStatus == TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_LOCAL)
						 {
							 status = attendant.Login(fullUserName.toString(), password, userClientId, serverHolder);
						 }
						 else
						 {
							 throw new ErrorImp(0,"Login failed.");
						 }
					 }
				 }
				 else if (gssapiStatus == TEXTML_API_OK)
				 {
					 status = attendant.Login(fullUserName.toString(), password, userClientId, serverHolder);
				 }
				 else
				 {
					 throw new ErrorImp(0,"Login failed.");
				 }
			 } catch (GSSException e) {
				 // Checked JAAS and GSS failures are rethrown as TextmlserverError carrying their
				 // text.
				 throw TextmlserverError.MakeError(e.toString()); 
			 } catch (LoginException e) {
				 throw TextmlserverError.MakeError(e.toString()); 
			 }
		 }

		 // Only password login sets status; after a successful Kerberos exchange it stays OK.
		 if (status < 0)
		 {
			 throw new ErrorImp(status, "Incorrect login information."); 
		 }

		 // The cached bean keeps the attendant for Logout and the ORB for ServerServices.
		 TextmlCorbaCacheBean newBean = new TextmlCorbaCacheBean(attendant, serverHolder.value, orb);
		 
		 m_cache.put(key, newBean);
		 return serverHolder.value;
		}
		catch (RuntimeException e) {
			// Frees the new ORB's resources; the exception itself is passed on unchanged.
			if (orb != null) orb.destroy();
			throw e;
		}
	}

	private String domainName;
	private String userName;
	private String password;
	/**
	 * Set by Login and cleared by Logout; it gates every connect method.
	 */
	private boolean m_prelogin = false;

	/**
	 * Holds at most one authenticated connection per server name and SSL flag.
	 */
	private Map<HashKey, TextmlCorbaCacheBean> m_cache = new HashMap<HashKey, TextmlCorbaCacheBean>();
	

}
