/*
 * Holds one remote Server, its name, the ORB and the parent client services, and hands out
 * per-docbase and admin services that share that Server. ConnectDocBase and AdminServices build a
 * new wrapper on each call. The login attendant comes from the parent through the same ORB.
 * Release clears the Server and the parent reference, after which these calls can no longer reach
 * the remote server.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.LoginAttendant;
import com.Ixiasoft.Textml4.Server;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaServerAdminServices;
import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlservercorba.exceptions.ErrorImp;
import com.rentano.textmlservercorba.exceptions.MethodNotImplementedException;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;

/**
 * class responsible for server Services
 */
class ServerServices implements IxiaServerServices 
{
	  private static Logger logger = Logger.getLogger(ServerServices.class.toString());

	Server m_ss =null;
	ClientServicesImp m_parent = null;
	ORB		m_orb ; 
	String	m_serverName ;

	public ServerServices(ClientServicesImp parent, Server server, String serverName, ORB orb) 
	{
		logger.trace("ServerServices");
		logger.trace("\tClientServicesImp [" + parent + "]");
		logger.trace("\tServer [" + server + "]");
		logger.trace("\tOrb [" + orb + "]");
		
		m_parent = parent ;
		m_serverName = serverName ;
		m_ss = server ;
		m_orb = orb ;
	}
	public String GetServerName()
	{
	  	return m_serverName;
	}
    /**
     * This session-GUID overload always throws, so the four-argument constructor above is the only
     * usable one.
     */
    public ServerServices(ClientServicesImp parent, Server server, org.omg.CORBA.ORB orb, byte[] sessionGUIDin)
    {
      throw new MethodNotImplementedException () ;
    }

	/**
	 * @param docBaseName
	 */
	public IxiaDocBaseServices ConnectDocBase(String docBaseName)
	{
		logger.trace("ConnectDocBase [" + docBaseName + "]");		
	    // No remote call happens here, so an unknown docbase name surfaces only later, inside
	    // DocBaseServices.
	    return new DocBaseServices(this, m_ss, docBaseName, m_orb);
	}

	public LoginAttendant GetLoginAttendant()
	{
		return m_parent.getLoginAttendant(m_orb);
	}

	public IxiaServerAdminServices AdminServices()
	{
		return new ServerAdminServices(this, m_ss);
	}

	public Iterator<String> GetDocBaseNamesEnum()
	{
		StringArrayHolder docBaseNames = new StringArrayHolder();
		int hr = m_ss.GetDocBaseList(docBaseNames);
		if ( hr < 0 ) 
		{
			throw new ErrorImp(hr,"GetDocBaseNames");
		}
		// The iterator comes from a fixed-size list view, so calling remove on it throws
		// UnsupportedOperationException.
		return (Arrays.asList(docBaseNames.value).iterator()) ;
	}
	public void Release()
	{
		// m_orb and m_serverName are kept, so GetServerName still works after Release.
		m_ss = null;
		m_parent = null ;
	}
	/**
	 * Release when the GC finalize this object
	 */
	protected void finalize() throws Throwable
	{
		Release();
		super.finalize();
	}




}
