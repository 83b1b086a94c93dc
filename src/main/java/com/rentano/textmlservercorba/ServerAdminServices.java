package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentBaseHolder;
import com.Ixiasoft.Textml4.LoginAttendant;
import com.Ixiasoft.Textml4.Server;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.Ixiasoft.Textml4.TEXTML_SERVER_USER_TYPE_e;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaSecondaryReplicationServices;
import com.rentano.textmlserver.IxiaServerAdminServices;
import com.rentano.textmlserver.SecondaryReplicationServicesFactory;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.io.UnsupportedEncodingException;

import org.omg.CORBA.StringHolder;

/**
 * Administration calls on one Server. Negative result codes become ErrorImp, with the server
 * message where one is returned.
 */
class ServerAdminServices extends IxiaServerAdminServices
{
	private ServerServices m_ServerServices;

	public ServerAdminServices(ServerServices server, Server sas)
	{
		this.m_ServerServices = server;
		m_sas = sas ;
	}
    /**
     * @param oldDocBaseName
     * @param newDocBaseName
     */
    public void RenameDocBase(String oldDocBaseName, String newDocBaseName)
    {
    	StringHolder msg = new StringHolder();
        int hr = m_sas.RenameDocBase(oldDocBaseName, newDocBaseName, msg);
        if (hr < 0)
            throw new ErrorImp(hr,msg.value);            
    }

	/**
	 * Install a document base, using the file name as password.
	 */
	public IxiaDocBaseServices InstallDocBase(String newDocBaseName, String newDocBaseFileName, long installType) throws TextmlserverError
	{
		return InstallDocBase(newDocBaseName, newDocBaseFileName,newDocBaseFileName, installType);
	}

	public IxiaDocBaseServices InstallDocBase(String newDocBaseName, String newDocBaseFileName, String password, long installType) throws TextmlserverError
	{
		int hr=0;
		DocumentBaseHolder docbase = new DocumentBaseHolder() ;
		StringHolder msg =  new StringHolder();
		// installType is cast to int. 1 creates, 2 loads and falls back to creating, and any other
		// value loads. Values beyond int range wrap, so 4294967297L acts as 1.
		switch ( (int)installType)
		{
			case 1:
			{
				hr = m_sas.CreateDocBase(newDocBaseName, newDocBaseFileName, password, false, docbase, msg );
			} break;
			case 2:
			{
		      // first, attempt to load it
		      int nError = m_sas.LoadDocBase(newDocBaseName, newDocBaseFileName, password, docbase, msg);
		
		      // if that did not work then create the database
		      if (nError < 0)
		      {
		        // On this path hr is the create result, and the load error is dropped.
		        hr= m_sas.CreateDocBase(newDocBaseName, newDocBaseFileName, password, true, docbase, msg);
		      }
		      else
		      {
		          hr= nError;
		      }
			} break;
			default:
			{
				hr = m_sas.LoadDocBase(newDocBaseName, newDocBaseFileName, password, docbase, msg);
			}
		}
		// docbase.value is used only after success.
		if (hr < 0)
		    throw new ErrorImp(hr,msg.value);
		//need to create DocBaseServices , and return it.
		return new DocBaseServices(this.m_ServerServices, docbase.value, newDocBaseName);
	}
	/**
	 * Unlock the server. 
	 */
	public void UnlockServer()
	{
	    int hr = m_sas.Unlock();
	    if (hr < 0)
	        throw new ErrorImp(hr, "UnlockServer");
	}
	/**
	 * @param docBaseName
	 * @param deleteFiles
	 */
	public void UninstallDocBase(String docBaseName, boolean deleteFiles)
	{
    	int hr = m_sas.UnloadDocBase(docBaseName, deleteFiles);
        if (hr < 0)
            throw new ErrorImp(hr, "UninstallDocBase");
    }
	/**
     * Locks the server.
     */
    public void LockServer()
    {
        int hr = m_sas.Lock();
        if (hr < 0)
            throw new ErrorImp(hr, "LockServer");
    }
	/**
	 * @param xpropertiesXml 
	 */
	public void SetProperties(String xpropertiesXml)
	{
		StringHolder msg= new StringHolder();
		int hr = 0;

		try {
			hr = m_sas.put_Properties(xpropertiesXml.getBytes("UTF-16LE"), msg);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorImp("SetProperties",e);
		}
		if (hr < 0) throw new ErrorImp(hr,msg.value);
	}
	
	public String GetProperties()
	{
		StringHolder		rXmlProps = new StringHolder();
		int hr = 0;

		hr = m_sas.get_Properties(rXmlProps);
		if (hr < 0) throw new ErrorImp(hr,"GetProperties");
		return rXmlProps.value;
	}

	/**
	 * @param securityRole 
	 * @param names 
	 */
	public void SetNamesInRole(long securityRole, String[] names)
	{
        // Names are validated before the role, so bad names are reported even for an invalid role.
        ErrorImp.ValidateArray(names,"users");
	    StringHolder msgOut  = new StringHolder();
	    int hr =0 ;
        try
        {
	        // Role 1 is server admin, 2 server user, 3 default docbase admin and 4 default docbase
	        // user. GetNamesInRole uses the same mapping.
	        switch ((int)securityRole)
	        {
	        	case 1: 
	        			hr = m_sas.SetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_SERVER_ADMIN_ROLE, names, msgOut);
	        			break;
	        	case 2: 			
	        			hr = m_sas.SetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_SERVER_USER_ROLE, names, msgOut);
	        			break;
	        	case 3: 
	        			hr = m_sas.SetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_DEFAULT_DOCBASE_ADMIN_ROLE, names, msgOut);
	        			break;
	        	case 4: 
	    				hr = m_sas.SetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_DEFAULT_DOCBASE_USER_ROLE, names, msgOut);
	    				break;
	    		// Caught below and rewrapped as ErrorImp, together with anything the remote call
	    		// throws.
	    		default: throw new IllegalArgumentException("SetNamesInRole - securityRole("+securityRole+") is invalid");
	        }//switch
        }
        catch(Exception e)
        {
            throw new ErrorImp("SetNamesInRole" , e);
        }
        // Reached only when no exception was thrown, so msgOut holds the server's message.
        if (hr < 0)
            throw new ErrorImp(hr,msgOut.value);
	}

	/**
	 * @param securityRole
	 */
	public String[] GetNamesInRole(long securityRole)
	{
	    StringHolder msgOut  = new StringHolder();
	    StringArrayHolder out  = new StringArrayHolder();
	    int hr =0 ;
        try
        {
	        switch ((int)securityRole)
	        {
	        	case 1: 
	        			hr = m_sas.GetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_SERVER_ADMIN_ROLE, out, msgOut);
	        			break;
	        	case 2: 			
	        			hr = m_sas.GetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_SERVER_USER_ROLE, out, msgOut);
	        			break;
	        	case 3: 
	        			hr = m_sas.GetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_DEFAULT_DOCBASE_ADMIN_ROLE, out, msgOut);
	        			break;
	        	case 4: 
	    				hr = m_sas.GetPermissions(TEXTML_SERVER_USER_TYPE_e.TEXTML_DEFAULT_DOCBASE_USER_ROLE, out, msgOut);
	    				break;
	    		default: throw new IllegalArgumentException("GetNamesInRole - securityRole("+securityRole+") is invalid");
	        }//switch
        }
        catch(Exception e)
        {
            throw new ErrorImp("GetNamesInRole" , e);
        }
        if (hr < 0)
            throw new ErrorImp(hr,msgOut.value);
        
        return out.value ;
	}

	

	public void Release()
	{
		// Drops the references only. Later calls throw NullPointerException.
		m_sas = null ;
		m_ServerServices = null;
	}
	/**
	 * Release when the GC finalize this object
	 */
	protected void finalize() throws Throwable
	{
		Release();
		super.finalize();
	}
	private Server m_sas = null ;

	/**
	* Get a text summary of the server statistical data in text xml format. No errors in this method only possible an exception thrown.
	* @return Statistical data in Xml format
	*/
	public String GetServerStatistics()
	{
		// The parent supplies a login attendant on each call.
		LoginAttendant login = m_ServerServices.GetLoginAttendant();

	 	   StringHolder sh = new StringHolder();
	 	   String stats = "";
	 	   int result = 0;
	 	 try{
		 	   // A negative return code is thrown with the holder text; otherwise the holder text is returned.
		 	   result = login.GetStatistics(stats.getBytes("UTF-16LE"),sh);
	 	 }catch(java.io.UnsupportedEncodingException ee){
	    	throw new ErrorImp("GetServerStatistics",ee);
	 	 }
	 	if (result < 0) throw new ErrorImp(result, sh.value);
	 	return sh.value;
	}

   /**
	* Setup a connection to the secondary replication server.
	 * @param server name and port of the server to connect to.
	 * @return IxiaSecondaryReplicationServices managerial object
	 */
	IxiaSecondaryReplicationServices ConnectToSecondaryReplicationServer(String server)
	 		throws IllegalArgumentException, ClassNotFoundException
	 {
	 	IxiaSecondaryReplicationServices rs =null ;
		//CORBA based implementation
		rs = SecondaryReplicationServicesFactory.getInstance("CORBA");
		// Always connects without SSL.
		rs.setServer(server,false);
		return rs ;
	 }

   /**
	 * Register a replication subscription on the secondary server.
	 * @param docBaseName name of the document base
	 * @param masterSub name of master/primary subscription
	 * @param targetSub name of replication subscription (on secondary server)
	 * @param filter filter of subscription within CData
	 * Example: <CDATA[<Filter VERSION="1"><Schema DateLastModified=">19700101"/></Filter>]]>
	 */
	 public void RegisterSubscription(String docBaseName, String masterSub, String targetSub, String filter)
	 {
	    try 
	    {
	   		String serverName = m_ServerServices.GetServerName();
	      	IxiaSecondaryReplicationServices rs = ConnectToSecondaryReplicationServer(serverName) ;
	      	// Any failure, including a failed connection or a missing factory class, is rewrapped
	      	// as ErrorImp.
	      	rs.RegisterSubscription(masterSub, targetSub, filter, docBaseName, serverName);
	    }
	    catch (Exception e)
	    {
	      throw new ErrorImp("RegisterSubscription",e);
	    }
	  }

}
