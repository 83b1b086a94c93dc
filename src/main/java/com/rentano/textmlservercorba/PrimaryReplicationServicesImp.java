/*
 * Client for a primary replication server reached over CORBA through JacORB. setServer records the
 * address and the SSL choice, and every other public method refuses to run until it has been
 * called. Each remote call goes through InternalConnectServer, which builds a fresh ORB with
 * getOrb, keeps it in m_orb, resolves the PrimaryReplicationServer reference and narrows it. The
 * calling method then invokes one remote operation and turns a negative return code into an error.
 * In a finally block it releases the reference and destroys the ORB held in m_orb.
 */
package com.rentano.textmlservercorba;

import com.rentano.textmlserver.IxiaPrimaryReplicationServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;
import com.rentano.textmlservercorba.exceptions.MethodNotImplementedException;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Client for the primary replication server. Each call builds a new ORB, resolves the server
 * reference and releases both afterwards. setServer must be called before any other method.
 */
public class PrimaryReplicationServicesImp implements
		IxiaPrimaryReplicationServices {
	/**
	 * Holds a host, a host:port or a full corbaloc address, and is replaced by setServer.
	 */
	private String m_ServerName = "localhost";
	private boolean m_useSecureConnection = false;
	/**
	 * Set only by setServer; every public method other than setServer throws while it is false.
	 */
	private boolean m_initDone = false;
	/**
	 * The ORB of the call in progress, destroyed when the call ends.
	 */
	private ORB m_orb = null;

	@Override
	public void setServer(String serverName, boolean useSecureConnection) {
		m_ServerName = serverName;
		m_useSecureConnection = useSecureConnection;
		m_initDone = true;
	}
	
	private ORB getOrb(boolean useSecureConnection) {
		ORB orb=null;
		// Fallback used only when setServer stored a null name, since a non-null name always
		// replaces it.
		String str = "localhost:2500";
		if (m_ServerName != null) str = m_ServerName;
		
		// The ORB class, SSL client options and JSSE socket factories are always set, but SSL is
		// switched on only through jacorb.security.support_ssl below.
		Properties p = new Properties();
		p.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");		
		p.put("jacorb.security.ssl.client.supported_options", "32");
		p.put("jacorb.security.ssl.client.required_options", "32");
		p.put("jacorb.ssl.server_socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLServerSocketFactory");
		p.put("jacorb.ssl.socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLSocketFactory");
		
		String protocolsslprefix = "corbaloc:ssliop:1.2@";
		String protocoltcpprefix = "corbaloc:iiop:1.2@";
		String protocoltouse = (useSecureConnection) ? protocolsslprefix : protocoltcpprefix;   
			
		// A plain host name gets the prefix chosen by useSecureConnection. An address that already
		// starts with a corbaloc prefix is used as given, and its prefix, not the flag, decides
		// SSL.
		if (!str.startsWith(protocolsslprefix) && !str.startsWith(protocoltcpprefix)) {
			if (useSecureConnection) p.put("jacorb.security.support_ssl", "true");
			
			// If without port, add port 2500
			if (str.indexOf(":")==-1)
			{
				// Example: "myhost" without SSL gives the named reference
				// PrimaryReplicationServer=corbaloc:iiop:1.2@myhost:2500/PrimaryReplicationServer.
				String[] args = { "-ORBDefaultInitRef",  protocoltouse + str + ":2500" , "-ORBInitRef", "PrimaryReplicationServer="+ protocoltouse + str +":2500/PrimaryReplicationServer",};
				orb = org.omg.CORBA.ORB.init(args, p);
			}
			else
			{
				// Any colon counts as a port, so "myhost:3000" is used as is, giving
				// corbaloc:iiop:1.2@myhost:3000/PrimaryReplicationServer for the named reference.
				String[] args = { "-ORBDefaultInitRef",  protocoltouse + str, "-ORBInitRef", "PrimaryReplicationServer="+ protocoltouse + str + "/PrimaryReplicationServer",};
				orb = org.omg.CORBA.ORB.init(args, p);
			}
		}
		else 
		{
			// Already a corbaloc address; enable SSL when it uses ssliop
			if (str.startsWith(protocolsslprefix)) p.put("jacorb.security.support_ssl", "true");
			// Both references come from the given address; only the named one gets
			// /PrimaryReplicationServer appended.
			String[] args = { "-ORBDefaultInitRef",  str, "-ORBInitRef", "PrimaryReplicationServer="+ str + "/PrimaryReplicationServer",};
			orb = org.omg.CORBA.ORB.init(args, p);
		}
		

		return orb;
	}
	
	private com.Ixiasoft.Replication4.PrimaryReplicationServer InternalConnectServer() {
		try {
			ORB orb;
			orb = getOrb(m_useSecureConnection);
			// Stored so that the caller's finally block can destroy this ORB after the remote
			// call; each new call overwrites it.
			m_orb = orb;
			org.omg.CORBA.Object Reference = orb.resolve_initial_references("PrimaryReplicationServer");

			if (Reference==null) return null;
			return com.Ixiasoft.Replication4.PrimaryReplicationServerHelper.narrow(Reference);
		} catch (InvalidName e) {
			// The ORB is destroyed here because the callers obtain the reference before entering
			// their try/finally, so their cleanup never runs when connecting fails.
			m_orb.destroy();
			throw new com.rentano.textmlservercorba.exceptions.ErrorImp("Calling PrimaryReplicationServicesImp.InternalConnectServer", e);			
		}
		catch (org.omg.CORBA.COMM_FAILURE e) {
			m_orb.destroy();
			throw new com.rentano.textmlservercorba.exceptions.ErrorImp("Calling PrimaryReplicationServicesImp.InternalConnectServer", e);			
		}
	}
	
	public String  getStatistics() {
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method getStatistics.");
		
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;

		try {
			base = InternalConnectServer();
			try {
				org.omg.CORBA.StringHolder msg = new org.omg.CORBA.StringHolder();
				// The statistics text arrives through the StringHolder out parameter; the int
				// result only signals failure when negative.
				int retval= base.GetStatistics(msg);
				if (retval <0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(retval, "Create replica failed, perhaps an active backup?");
				// The value is read before the finally block releases the reference and destroys
				// the ORB; that block runs on success and on failure alike.
				return msg.value;
			}
			finally {base._release(); base = null; m_orb.destroy();}
		} catch (ErrorImp e) {
			// ErrorImp is rethrown unchanged; other exceptions pass through uncaught.
			throw e;
		}	
	}
	
	
	@Override
	public int createReplica(String subscriptionId) {
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method createReplica");
		int res = -1;
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;

		try {
			base = InternalConnectServer();
			try {
				res = base.CreateReplica(subscriptionId); 
				// Any negative code becomes an ErrorImp carrying that code, while zero or positive
				// codes are returned to the caller.
				if (res<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(res, "Create replica failed, perhaps an active backup?");
			}
			finally {base._release(); base = null; m_orb.destroy();}
		} catch (ErrorImp e) {
			throw e;
		}
		return res;
	}
	
	@Override
	public int invalidateReplica(String subscriptionId) {
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method invalidateReplica");
		int res = -1;
		
		try {
			com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;

			base = InternalConnectServer();
			try {
				res = base.InvalidateReplica(subscriptionId);
				if (res<0) {
					switch (res) {
						// these error codes are tolerated
						case -631:
						case -608:
							break;
						default:
							// Other negative codes leave through the outer catch, which turns them
							// into a java.lang.Error. For example, -5 gives "invalidate replica
							// failed: with the following error code (-5)". The tolerated codes
							// -631 and -608 are returned as the result.
							throw new Exception(String.format("with the following error code (%d)", res));
				    }
				}
			}
			finally {base._release(); base = null; m_orb.destroy();}
						
			return res;

		} catch (Exception e) {
			// Every Exception raised in the try is reduced to its message inside an Error, so its
			// type and cause are not kept.
			throw new Error(String.format("invalidate replica failed: %s", e.getMessage()));
		}
	}
	
	public int addSubscription(String subscriptionId) {
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method addSubscription.");
		
		// The setServer check still runs first, so an unconfigured client gets that error instead
		// of this one.
		throw new MethodNotImplementedException("addSubscription in not implemented.");
	}

	public int removeSubscription(String subscriptionId){
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method removeSubscription.");

		int res=0;
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;
		
		try {
			base = InternalConnectServer();
			try {
				res = base.RemoveSubscription(subscriptionId);		
				if (res<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(res,"Remove Subscription failed.");		
			}
			finally {base._release(); base = null; m_orb.destroy();}

		} catch (ErrorImp e) {
			throw e;
		}

		
		return res;
	}

	public int setMaintainActivityLog(String subscriptionId, boolean enabled){
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method removeSubscription.");

		int res=0;
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;
		
		try {
			base = InternalConnectServer();
			try {
				// Forwards the enabled flag for the subscription; a negative result becomes an
				// ErrorImp with that code.
				res = base.SetPrimaryActivityLog(subscriptionId, enabled);		
				if (res<0) throw new ErrorImp(res,"Set Maintain Activity  Log failed.");		
			}
			finally {base._release(); base = null; m_orb.destroy();}

		} catch (ErrorImp e) {
			throw e;
		}

		
		return res;
	}

	public int pingSecondary(String subscriptionId)	throws TextmlserverError {
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method createReplica");
		int res = -1;
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;

		try {
			base = InternalConnectServer();
			try {
				// The id is sent as a key=value string, e.g. "subscriptionId=sub1", not as the
				// bare id that CreateReplica receives.
				res = base.PingSecondary("subscriptionId="+subscriptionId); 
				if (res<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(res, "pingSecondary failed.");
			}
			finally {base._release(); base = null; m_orb.destroy();}
		} catch (ErrorImp e) {
			throw e;
		}
		return res;
	}

	public String getSecondaryStatistics(String subscriptionId) throws TextmlserverError {
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method getSecondaryStatistics");
		int res = -1;
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;

		try {
			base = InternalConnectServer();
			try {
				String param="subscriptionId="+subscriptionId;
				org.omg.CORBA.StringHolder msg = new org.omg.CORBA.StringHolder();
				res = base.GetSecondaryStatistics(param, msg); 
				if (res<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(res, "getSecondaryStatistics failed.");
				return msg.value;
			}
			finally {base._release(); base = null; m_orb.destroy();}
		} catch (ErrorImp e) {
			throw e;
		}
	}
	
	public String getCurrentUserLogId(String docbase) throws TextmlserverError{
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method getSecondaryStatistics");
		int res = 0;
		
		// The base is named as "DocumentBaseName=<docbase>", and the log id comes back through the
		// StringHolder.
		String param="DocumentBaseName="+docbase;
		
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;
		try {
			base = InternalConnectServer();
			try {
				org.omg.CORBA.StringHolder currentuserlogid = new org.omg.CORBA.StringHolder();
				res = base.GetCurrentUserCommandLogId(param, currentuserlogid); 
				if (res<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(res, "getCurrentUserLogId failed.");
				return currentuserlogid.value;
			}
			finally {base._release(); base = null; m_orb.destroy();}
		} catch (ErrorImp e) {
			throw e;
		}
	}


	public void SetUserCommandLogStartId(String docbase, String userlogid) throws TextmlserverError{
		if (!m_initDone) throw ErrorImp.MakeError("Please call setServer before calling method getSecondaryStatistics");
		int res = 0;
		
		String param="DocumentBaseName="+docbase;
		
		com.Ixiasoft.Replication4.PrimaryReplicationServer base = null;
		try {
			base = InternalConnectServer();
			try {
				// The new start id is passed as its own argument next to the DocumentBaseName
				// parameter; nothing is returned on success.
				res = base.SetUserCommandLogId(param, userlogid); 
				if (res<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(res, "SetCurrentUserLogId failed.");
			}
			finally {base._release(); base = null; m_orb.destroy();}
		} catch (ErrorImp e) {
			throw e;
		}
	}



}
