package com.rentano.textmlservercorba;

import com.Ixiasoft.Replication4.SecondaryReplicationManagerHolder;
import com.Ixiasoft.Replication4.SecondaryReplicationServer;
import com.Ixiasoft.Replication4.SecondaryReplicationServerHelper;
import com.rentano.textmlserver.IxiaSecondaryReplicationServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.util.Properties;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.StringHolder;

/**
 * This class is repsonsibile for the secondary replication functionality though corba.<br>
 * Before you start using this class you have to call setServer() method.
 */
public class SecondaryReplicationServicesImp implements IxiaSecondaryReplicationServices
{
	/**
	 * Set name of the replication server you are trying to connect to.
	 * @param serverName - name of the server, default is "localhost" if not specified.
	 * Example is "localhost:2009" , which means connect to the local server on port 2009.
	 * Example is "myserver:2017", which means connect to the remote server "myserver" on port 2017. 
	 * @param bUseSecureConnection - connect through SSL when true.
	 */
	public void setServer(String serverName, boolean bUseSecureConnection)
	{
		// Most public methods check m_initDone and throw until this has run.
		m_ServerName = serverName;
		m_useSecureConnection = bUseSecureConnection ;
		m_initDone =true ;
	}
	/**
	 * private data member to hold name of the server to connect to. Default is "localhost"
	 */
	private String m_ServerName = "localhost";
	/**
	 * Indicate whether to use secure connection or not.
	 */
	private boolean m_useSecureConnection = false ;

	private boolean m_initDone = false ;
	/**
	 * The ORB of the call in progress, destroyed when the call ends.
	 */
	private ORB m_orb = null;
	/**
	 * Make a orb, and set the proper parameters.
	 * @param bUseSecureConnection - indicate if to use secure/regular connection. 
	 * Calling with true value will connect to secure connection.
	 * @return the initialized orb
	 */
	private ORB getOrb( boolean bUseSecureConnection )
	{
		ORB orb = null;
		// Used only when m_ServerName is null. The field defaults to "localhost", which has no
		// port, so the default still ends up as localhost:2500.
		String localServer = "localhost:2500";

		if (m_ServerName != null) localServer = m_ServerName;
    
		Properties props= new Properties();
		props.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		
		props.put("jacorb.security.ssl.client.supported_options","32");
		props.put("jacorb.security.ssl.client.required_options","32");
	    
		props.put("jacorb.ssl.server_socket_factory","org.jacorb.security.ssl.sun_jsse.SSLServerSocketFactory");
	    props.put("jacorb.ssl.socket_factory","org.jacorb.security.ssl.sun_jsse.SSLSocketFactory");
	
	    String GIOP_IS_SSL_ONLY = "corbaloc:ssliop:1.2@";
	    String GIOP_BOTH_REG_AND_SSL = "corbaloc:iiop:1.2@";
	
	    // init is used only for plain host or host:port names. An address that already starts with
	    // a corbaloc prefix is passed on unchanged, and the flag does not alter its protocol.
	    String init= GIOP_BOTH_REG_AND_SSL;
	    if (bUseSecureConnection == true)
	      init= GIOP_IS_SSL_ONLY;

	    // SSL support is switched on by the flag, or by an ssliop address even when the flag is
	    // false.
	    if (localServer.startsWith(GIOP_IS_SSL_ONLY) || bUseSecureConnection)
	    	props.put("jacorb.security.support_ssl", "true");
	    
	    //a plain host or host:port gets the corbaloc prefix, a full corbaloc address is used as is
	    if (!localServer.startsWith(GIOP_IS_SSL_ONLY))
	    	if (!localServer.startsWith(GIOP_BOTH_REG_AND_SSL))
	    	{
	    		//no port given, use the default port 2500
	    		if (localServer.indexOf(":") == -1)
	    		{
	    			// No colon means no port, so 2500 is added to both the default and the named
	    			// reference.
	    			orb = ORB.init(new String[] { "-ORBDefaultInitRef", init + localServer + ":2500",
	                								"-ORBInitRef", "SecondaryReplicationServer=" + init + localServer + ":2500" + "/SecondaryReplicationServer" },
	                				props);
	    		}
	    		else
	    		{
	    			orb = ORB.init(new String[] { "-ORBDefaultInitRef", init + localServer,
	                								"-ORBInitRef", "SecondaryReplicationServer=" + init + localServer + "/SecondaryReplicationServer" },
	                				props);
	    		}
	    	}
	    	else
	    	{
	    		//address already has the iiop corbaloc prefix
	    		orb = ORB.init(new String[] { "-ORBDefaultInitRef", localServer,
	                		"-ORBInitRef", "SecondaryReplicationServer=" + localServer + "/SecondaryReplicationServer" }, props);
	    	}
			else
			{
				//address already has the ssliop corbaloc prefix
				orb = ORB.init(new String[] { "-ORBDefaultInitRef", localServer, "-ORBInitRef",
						"SecondaryReplicationServer=" + localServer + "/SecondaryReplicationServer" }, props);
			}
		return orb;
	}
	/**
	 * Connect to server using the naming service. 
	 * @return successful connection returns remote object, unable to connect as exception.
	 */
	private SecondaryReplicationServer InternalConnectServer()
	{
		SecondaryReplicationServer server = null; 
		try
		{
			// Every connection builds a fresh ORB from the current settings, so a later setServer
			// takes effect on the next call. The call destroys it when it ends.
			ORB	orb = getOrb(m_useSecureConnection);
			m_orb = orb;
			// We now can load the SecondaryReplicationServer object
			org.omg.CORBA.Object objRef = orb.resolve_initial_references("SecondaryReplicationServer");
			// Only InvalidName and COMM_FAILURE are turned into ErrorImp. Other runtime exceptions
			// pass through unchanged.
			server = SecondaryReplicationServerHelper.narrow(objRef);
		} 
		catch (InvalidName e)
		{
			m_orb.destroy();
			throw new ErrorImp(  "Calling SecondaryReplicationServicesImp.InternalConnectServer",e);
		}
		catch ( COMM_FAILURE e2)
		{
			m_orb.destroy();
			throw new ErrorImp(  "Calling SecondaryReplicationServicesImp.InternalConnectServer",e2);
		}
		return server;
   	}
   /**
    * Register a secondary subscription at the Secondary Repository server.
	* @param name A unique name for the destination subscription, for future reference
	* @param source The address and subscription name of the master server (e.g. localhost:2009,"Sub1")
	* @param target The target subscription name at the secondary server
	* @param filter The filter that determines what documents from the primary repository will be copied to the secondary.
	* 		        The syntax matches the syntax of the subscription filter in the master <Subscriptions> array.
	* @param options [not in use]
	* @return positive number upon success, negative upon failure.
	*/
   public int RegisterSubscription(String name, String source, String target, String filter, String options)
   {
	  	if (!m_initDone)
	  		throw ErrorImp.MakeError("Please call setServer before calling method RegisterSubscription." ) ;
  		int rv = -1 ;
		// One connection per call. The finally releases the reference even when the remote call
		// throws.
		SecondaryReplicationServer server = InternalConnectServer();
		try
		{
			rv = server.RegisterSubscription(name, source, target, filter, options);
		}
		finally
		{
			server._release();
			m_orb.destroy();
		}
	
	    return rv;
	}

   public int UnregisterSubscription(String subId)
   {
 	  	int rv = -1 ;
		SecondaryReplicationServer secondserver = InternalConnectServer();
		try
		{
			String connectString = "subscriptionId="+subId;
			SecondaryReplicationManagerHolder secman = new SecondaryReplicationManagerHolder();
			rv = secondserver.ConnectToSecondaryManager(connectString, secman);
			// A negative connect result is returned as is, and nothing is unregistered.
			if (rv >= 0)
			{
				try
				{
	  				// Close runs only if UnregisterSubscription returns normally. The manager
	  				// reference is released either way.
	  				rv =   secman.value.UnregisterSubscription();
	  				secman.value.Close();
	  			}
	  			finally
	  			{
	  				secman.value._release();
	  			}
			}
		}
		finally
		{
			secondserver._release();
			m_orb.destroy();
		}
	
	    return rv;
	}

	/**
	 * Configure whether a secondary maintains an activity log of what it does upon 
	 * each modification log received by the primary.
	 * @param subscriptionName
	 * @param bActivityLog
	 * @return negative upon failure
	 */
	public int setMaintainActivityLog(String subscriptionName, Boolean bActivityLog)
	{
		if (!m_initDone)
	  		throw ErrorImp.MakeError("Please call setServer before calling method RegisterSubscription." ) ;
  		int rv = -1 ;
		SecondaryReplicationServer secondserver = InternalConnectServer();
		try
		{
			// A null bActivityLog throws NullPointerException when it is unboxed.
			rv = secondserver.SetSecondaryActivityLog(subscriptionName, bActivityLog.booleanValue());
		}
		finally
		{
			secondserver._release();
			m_orb.destroy();
		}
		return rv;
	}

	/**
	 * Obtain any statistical data and/or logging information of the secondary server.
	 * @return statistics in XML format.
	 */
	public String GetStatistics() throws TextmlserverError
	{
		String xmlStats =  "";
		if (!m_initDone)
	  		throw ErrorImp.MakeError("Please call setServer before calling method RegisterSubscription." ) ;
  		SecondaryReplicationServer server = InternalConnectServer();
		try
		{
			StringHolder  sxmlStats= new StringHolder();
			// Returns whatever text the server put in the holder.
			server.GetStatistics(sxmlStats);
			xmlStats = sxmlStats.value;
		}
		finally
		{
			server._release();
			m_orb.destroy();
		}
	    return xmlStats;
	}

	/**
	 * Get primary statitics for specific subscription name.
	 * @param subscriptionName
	 * @return statistics in xml format
	 */
	public String  GetPrimaryStatistics(String subscriptionName) throws TextmlserverError
	{
		if (!m_initDone)
	  		throw ErrorImp.MakeError("Please call setServer before calling method GetPrimaryStatistics" ) ;
		int hr = -1;
	    String xmlStats = "";		
		SecondaryReplicationServer secondserver=null;
		try
		{
			secondserver = InternalConnectServer();
			try
			{
				String connectString = "subscriptionId="+subscriptionName ;
				StringHolder sxmlStats= new StringHolder();

	  			hr = secondserver.GetPrimaryStatistics(connectString, sxmlStats);
	
	  			// A negative result throws before the holder is read, so failures never return the
	  			// empty default.
	  			if (hr < 0)
	  				throw new ErrorImp(hr,"GetPrimaryStatistics failed.");

	  			xmlStats = sxmlStats.value;	
			}
			finally
			{
				secondserver._release();
				m_orb.destroy();
				secondserver= null;
			}
		}catch (ErrorImp ei){
			throw ei;
		}
	    return xmlStats;
	}

	/**
	 * Set the starting ID of the user command log to the oldest command to process.
	 * @param subscriptionName The name of the secondary subscription.
	 * @param usrCmdLogId The starting user command log ID to start processing from
	 * @throws TextmlserverError on failure
	 */
	public void SetUserCommandLogStartId(String subscriptionName, String usrCmdLogId) throws TextmlserverError
	{
		if (!m_initDone)
	  		throw ErrorImp.MakeError("Please call setServer before calling method getSecondaryStatistics" ) ;
		int hr = 0;
		com.Ixiasoft.Replication4.SecondaryReplicationServer secondserver=null;
		try
		{
			secondserver = InternalConnectServer();
			try
			{
				String connectString = "subscriptionId="+subscriptionName;
				com.Ixiasoft.Replication4.SecondaryReplicationManagerHolder secman =
										new com.Ixiasoft.Replication4.SecondaryReplicationManagerHolder();

	  			hr= secondserver.ConnectToSecondaryManager(connectString, secman);
	  			// hr holds either the connect failure or the result of SetUserCommandLogId. Either
	  			// one, when negative, throws below. Close is reached only after a successful
	  			// connect.
	  			if (hr >= 0) 
	  			{
	  				try
	  				{
 	  					hr =   secman.value.SetUserCommandLogId(usrCmdLogId);
	  					//close the manager so no connection is left open
	  					secman.value.Close();
	  				}
	  				finally
	  				{
	  					secman.value._release();
	  				}
	  			}
	
	  			if (hr < 0)
	  				throw new ErrorImp( hr,"SetUserCommandLogStartId failed." );
			}
			finally
			{
				secondserver._release();
				m_orb.destroy();
				secondserver= null;
			}
		}
		catch (ErrorImp ei){
			throw ei;
		}
	}
	/**
	 * Get the User Command Log Start ID for a subscription. Namely, the last entry that was applied.
	 * @param subscriptionName The name of the secondary subscription to get the ID for.
     * @return Throws an exception on failure, or a user command log start ID.
	 */
	public String GetUserCommandLogStartId(String subscriptionName) throws TextmlserverError
	{
		if (!m_initDone)
	  		throw ErrorImp.MakeError("Please call setServer before calling method getSecondaryStatistics" ) ;
 	  	int hr = 0;
  		StringHolder userCmdLogId = new StringHolder();
		try
		{
			SecondaryReplicationServer secondserver = InternalConnectServer();
			try
			{
				String connectString = "subscriptionId="+subscriptionName;
				com.Ixiasoft.Replication4.SecondaryReplicationManagerHolder secman =
										new com.Ixiasoft.Replication4.SecondaryReplicationManagerHolder();

	  			hr= secondserver.ConnectToSecondaryManager(connectString, secman);
	  			if (hr >= 0) 
	  			{
 	  				// The id is read into the holder and returned only when both calls give
 	  				// non-negative results.
	  				try
	  				{
 	  					hr =   secman.value.GetCurrentUserCommandLogId(userCmdLogId);
	  					//close the manager so no connection is left open
	  					secman.value.Close();
	  				}
	  				finally
	  				{
	  					secman.value._release();
	  				}
	  			}
	
	  			if (hr < 0)
	  				throw new ErrorImp( hr,"SetUserCommandLogStartId failed." );
			}
			finally
			{
				secondserver._release();
				m_orb.destroy();
				secondserver= null;
			}
		}
		catch(ErrorImp ei){
			throw ei;
		}
		return userCmdLogId.value;
	}

}
