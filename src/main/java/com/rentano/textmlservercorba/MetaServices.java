/*
 * Adapts a CORBA MetaServices session to the IxiaMetaServices interface. The constructor builds a
 * JacORB ORB aimed at the server, checks IDL versions with the login attendant, and then logs on
 * either with a password or through a Kerberos token exchange. Each service method encodes its
 * arguments, calls the session and turns a negative return code into an ErrorImp or into a
 * per-document error array. Document operations first resolve the caller's list into a result
 * space and an optional sublist (GetRSData), and then into offset/count ranges (GetSublistData).
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.MetaServices4.MetaResultSpaceHolder;
import com.Ixiasoft.MetaServices4.MetaSGSSAPI;
import com.Ixiasoft.MetaServices4.MetaSGSSAPIHolder;
import com.Ixiasoft.MetaServices4.MetaSLoginAttendant;
import com.Ixiasoft.MetaServices4.MetaSLoginAttendantHelper;
import com.Ixiasoft.MetaServices4.MetaServicesHolder;
import com.Ixiasoft.Textml4.ByteArrayHolder;
import com.Ixiasoft.Textml4.DocumentArrayHolder;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.Ixiasoft.Textml4.SubListData;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaMetaResultSpace;
import com.rentano.textmlserver.IxiaMetaServices;
import com.rentano.textmlserver.IxiaSubList;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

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
import org.omg.CORBA.StringHolder;

/**
 * Connects to the MetaServices server over CORBA and logs on in the constructor, so an instance
 * always holds a live session or construction throws, after destroying its ORB. Release logs the
 * session out and clears it.
 */
class MetaServices extends IxiaMetaServices
{	
	/**
	 * Set by the constructor and kept by Release. It is destroyed by finalize, or by a constructor
	 * that fails, which also sets it to null.
	 */
	private ORB m_orb = null;
	/**
	 * Login attendant narrowed from the "MetaServices" initial reference and used for Login,
	 * GetGSSAPI and Logout. Release nulls it, so a second Release does nothing.
	 */
	private MetaSLoginAttendant m_host = null;
	/**
	 * Logged-on session that every service method dereferences. After Release it is null, so those
	 * methods then throw NullPointerException.
	 */
	private com.Ixiasoft.MetaServices4.MetaServices m_metaServices = null;
	
	private static final int TEXTML_API_OK = 0;
	/**
	 * Values of GetGSSAPI matched by the constructor's switch: 2 requires Kerberos, 3 tries
	 * Kerberos and falls back to password login, and 0 means password login only.
	 */
	private static final int TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_REQ = 2;
	private static final int TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_LOCAL = 3;

	/**
	 * Appended as ":2600" to any server string that has no colon, both for the ORB URI and for the
	 * Kerberos service name.
	 */
	private static final String m_defaultPort = "2600";
	private static final String m_instance = "MetaServices";

	/**
	 * Pairs the result space that a document call targets with the sublist that selects part of
	 * it; sl stays null when the whole space is used.
	 */
	class RSData
	{
		public MetaResultSpace rs = null;
		public IxiaSubList sl = null;
	}

	/**
	 * Runs the Kerberos handshake and returns GetServer's result, which fills metaServices with
	 * the session. It returns -1 if any token transfer or GetServer fails, while JAAS and GSS
	 * failures propagate as LoginException or GSSException.
	 */
	private int CreateGSSAPIConnection(MetaSGSSAPI sgssapi, MetaSLoginAttendant host, String server, String username, String password, MetaServicesHolder metaServices) throws LoginException, GSSException
	{
		final Oid oidKerberos5 = new Oid("1.2.840.113554.1.2.2");
		GSSContext gssContext = null;

		// Makes JGSS take credentials only from the Subject passed to Subject.doAs, so the ticket
		// obtained by loginContext.login is the one used.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");

		// TextmlClientLogin is the entry of the JAAS login configuration
		LoginContext loginContext = new LoginContext("TextmlClientLogin", new LoginCallbackHandler(username, password));
		loginContext.login();
		
		Subject gssapiSubject = loginContext.getSubject();
		
		// The match ignores case, so "LocalHost:2600" becomes "<hostname>:2600" with the rest
		// lowercased. If the local name cannot be resolved, server keeps its original text.
		if(server.toLowerCase().contains("localhost"))
		{
			try 
			{
				server = server.toLowerCase().replace("localhost", InetAddress.getLocalHost().getHostName());
			}
			catch (UnknownHostException e) 
			{
				e.printStackTrace();
			}
		}

		if (server.indexOf(":") == -1)
			server += ":" + m_defaultPort;
		
		// Host-based service name, e.g. "MetaServices@srv:2600" for server "srv".
		String mpName = "MetaServices@" + server;
		
		GSSManager manager = GSSManager.getInstance();
		
		gssContext = manager.createContext(manager.createName(mpName, GSSName.NT_HOSTBASED_SERVICE), oidKerberos5, null, GSSContext.DEFAULT_LIFETIME);

		ByteArrayHolder gssToken = new ByteArrayHolder();
		// The first round starts from an empty input token.
		byte[] inGssToken = new byte[0];
		
		boolean authenticated = false;
		// Each round produces an output token and sends it with Transfer, which places the
		// server's reply in gssToken; that reply becomes the next input. A null output skips
		// Transfer, leaving gssToken.value as the previous reply. The loop ends only when the
		// context is established or a Transfer returns a negative code.
		while(!authenticated)
		{
			//execute in the security context of the client that got a valid TGT ticket
			byte[] outGssToken = Subject.doAs(gssapiSubject, new PrivilegedActionImpl(gssContext, inGssToken));

			if(outGssToken != null)
			{
				if(sgssapi.Transfer(outGssToken, gssToken) < 0)
					return -1;
			}
	
			if(gssContext.isEstablished()) 
			{
				authenticated = true;
				break;
			}

			inGssToken = gssToken.value; // token returned by the server is the next input
		}

		int result = sgssapi.GetServer(metaServices);
		if (result < 0)
			return -1;
		
		return result;
	}
	
	/**
	 * A null server means "localhost". ssl selects the ssliop scheme and turns on JacORB SSL
	 * support; the SSL option properties are set in both cases.
	 */
	public MetaServices(String server, String domain, String user, String password, boolean ssl)
	{
		// Server name is not specified use default
		if (server == null)
			server = "localhost";
		
		// Setup connection properties
		Properties props = new Properties();
		props.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.put("jacorb.security.ssl.client.supported_options", "32");
		props.put("jacorb.security.ssl.client.required_options", "32");
		props.put("jacorb.ssl.server_socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLServerSocketFactory");
		props.put("jacorb.ssl.socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLSocketFactory");
		if (ssl)
			props.put("jacorb.security.support_ssl", "true");
		
		// Example: server "srv" without SSL gives the initial reference
		// "corbaloc:iiop:1.2@srv:2600/MetaServices"; "srv:3000" gives
		// "corbaloc:iiop:1.2@srv:3000/MetaServices".
		final String uri = ssl ? "corbaloc:ssliop:1.2@" : "corbaloc:iiop:1.2@";
		if (server.indexOf(":") == -1)
		{
			m_orb = ORB.init(
				new String[] {
						"-ORBNativeCharCodeSet", "0x05010001", 
						"-ORBDefaultInitRef", uri + server + ":" + m_defaultPort, 
						"-ORBInitRef", m_instance + "=" + uri +	server + ":" + m_defaultPort + "/" + m_instance,
						}, 
				props);
		}
		else
		{
			m_orb = ORB.init(
				new String[] {
						"-ORBNativeCharCodeSet", "0x05010001", 
						"-ORBDefaultInitRef", uri + server, 
						"-ORBInitRef", m_instance + "=" + uri +	server + "/" + m_instance,
						}, 
				props);
		}
		
		// A logon that fails leaves no instance to release, so the catch at the end destroys the ORB.
		try
		{
		try 
		{
			// Get login object
			m_host = MetaSLoginAttendantHelper.narrow(m_orb.resolve_initial_references("MetaServices"));
			
			// Check client & server versions (412 is the IDL version of this Java API).
			IntHolder HServerProxyVersion = new IntHolder();
			if (m_host.ExchangeProxyVersion(412, HServerProxyVersion) < 0)
				throw TextmlserverError.MakeError("MetaServices does not support this Java version; " + String.format("MetaServices version = %1$d.%2$02d, Java version = %3$d.%4$02d.", 
						Utils.MAJOR_IDL_VERSION(HServerProxyVersion.value), 
						Utils.MINOR_IDL_VERSION(HServerProxyVersion.value),
						Utils.MAJOR_IDL_VERSION(412), 
						Utils.MINOR_IDL_VERSION(412))
				);
			
			// A server of version 400 or of another major version is rejected when its minor version is lower than the client's.
			if ((HServerProxyVersion.value != 400 && Utils.MAJOR_IDL_VERSION(HServerProxyVersion.value) == Utils.MAJOR_IDL_VERSION(412)) || Utils.MINOR_IDL_VERSION(HServerProxyVersion.value) >= Utils.MINOR_IDL_VERSION(412))
				; // OK.
			else
				throw TextmlserverError.MakeError("Java API does not support MetaServices version; " + String.format("MetaServices version = %1$d.%2$02d, Java version = %3$d.%4$02d.", 
						Utils.MAJOR_IDL_VERSION(HServerProxyVersion.value), 
						Utils.MINOR_IDL_VERSION(HServerProxyVersion.value),
						Utils.MAJOR_IDL_VERSION(412), 
						Utils.MINOR_IDL_VERSION(412))
				);
		}
		catch (BAD_OPERATION ex)
		{
			// BAD_OPERATION is taken to mean the server lacks ExchangeProxyVersion, so the message
			// reports it as version 400.
			throw TextmlserverError.MakeError("Java API does not support MetaServices version; " + String.format("MetaServices version = %1$d.%2$02d, Java version = %3$d.%4$02d.", 
					Utils.MAJOR_IDL_VERSION(400), 
					Utils.MINOR_IDL_VERSION(400),
					Utils.MAJOR_IDL_VERSION(412), 
					Utils.MINOR_IDL_VERSION(412))
			);
		}
		catch (COMM_FAILURE ex)
		{
			throw new ErrorImp("MetaServices.Constructor", ex);
		}
		catch (InvalidName ex)
		{
			throw new ErrorImp("MetaServices.Constructor", ex);
		}
		
		// Logon
		MetaServicesHolder metaServices = new MetaServicesHolder();
		// Example: user "bob" with domain "corp" gives "bob@corp"; an empty domain leaves "bob".
		// Only the password logins use uid, while the Kerberos path receives user alone.
		StringBuffer uid = new StringBuffer(user);

		// If a domain name is specified
		if (domain.length() != 0)
		{
			uid.append("@");
			uid.append(domain);
		}
		
		// Stays 0 when the Kerberos path succeeds, so the success check below passes. It is also
		// the code carried by the "Login failed." errors thrown before any login attempt.
		int overallResult = 0;
		
		if(Utils.MAJOR_IDL_VERSION(412) <= Utils.MAJOR_IDL_VERSION(412) && Utils.MINOR_IDL_VERSION(412) < Utils.MINOR_IDL_VERSION(412)) 
			overallResult = m_host.Login(uid.toString(), password, metaServices); // Fallback to old login behavior
		else
		{
			try
			{
				MetaSGSSAPIHolder gssapi = new MetaSGSSAPIHolder();
				final int loginType = m_host.GetGSSAPI(gssapi);
				MetaSGSSAPI sgssapi = gssapi.value;
				
				switch(loginType)
				{
				case TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_REQ: // Kerberos enabled
				case TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_LOCAL: // Kerberos enabled with local fallback enabled
					// A negative result here covers a failed token transfer or GetServer. With
					// type 3 it falls back to a password login; with type 2 it throws.
					if(CreateGSSAPIConnection(sgssapi, m_host, server, user, password, metaServices) < 0)
					{
						// If kerberos fallback to local logon is not allowed
						if (loginType != TEXTML_API_SERVER_AUTHENTICATION_KERBEROS_LOCAL)
							throw new ErrorImp(overallResult, "Login failed.");

						overallResult = m_host.Login(uid.toString(), password, metaServices); // Fallback to old login behavior
					}
					break;
				case TEXTML_API_OK: // No kerberos, old login behaviour
					overallResult = m_host.Login(uid.toString(), password, metaServices);
					break;
				default:
					throw new ErrorImp(overallResult, "Login failed.");
				}
			}
			catch (GSSException ex)
			{
				// GSS and JAAS failures are rethrown as TextmlserverError carrying only the
				// exception text.
				throw TextmlserverError.MakeError(ex.toString());
			}
			catch (LoginException ex)
			{
				throw TextmlserverError.MakeError(ex.toString());
			}
		}

		// Only a non-negative result stores the session; otherwise the error below reaches the
		// outer catch, which destroys the ORB.
		if (overallResult >= 0)
		{
			m_metaServices = metaServices.value;
			return;
		}

		String Message = "Unable to logon to " + m_instance + " on server" + server;
		throw new ErrorImp(overallResult, Message);
		}
		catch (RuntimeException ex)
		{
			m_orb.destroy();
			m_orb = null;
			throw ex;
		}
	}

	public com.Ixiasoft.MetaServices4.MetaServices GetMetaServices()
	{
		return m_metaServices;
	}
	
	public IxiaMetaResultSpace SearchDocuments(String xql)
	{
		MetaResultSpaceHolder metaResultSpace = new MetaResultSpaceHolder();
		StringHolder errorMsg = new StringHolder();
		
		int result;
		
		try 
		{
			// The query is sent as UTF-16LE bytes. That charset is required on every Java
			// platform, so the catch should not run in practice.
			result = m_metaServices.SearchDocuments(xql.getBytes("UTF-16LE"), metaResultSpace, errorMsg);
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new ErrorImp("SearchDocuments", e);
		}

		if (result < 0)
		{
			switch (result)
			{
			case -304:
				throw new ErrorImp(result, "No document bases specified");
			default:
				// A negative code other than -304 is tolerated only when the message is non-empty
				// and SearchServices.IsOnlyAWarning accepts it; the result space is then returned
				// despite the warning.
				if(errorMsg.value==null||errorMsg.value.length()==0||!SearchServices.IsOnlyAWarning(errorMsg.value))
					throw new ErrorImp(result, errorMsg.value);   
			}
		}

		return new MetaResultSpace(this, metaResultSpace.value);
	}

	public String SearchIndexes(String xql)
	{
		StringHolder result = new StringHolder();
		StringHolder errorMsg = new StringHolder();

		int ret;
		
		try 
		{
			ret = m_metaServices.SearchIndexes(xql.getBytes("UTF-16LE"), result, errorMsg);
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new ErrorImp("SearchIndexes", e);
		}
		
		if (ret < 0)
		{
			switch (ret)
			{
			case -304:
				throw new ErrorImp(ret, "No document bases specified");
			default:
				throw new ErrorImp(ret, errorMsg.value);   
			}
		}

		// Prepends a UTF-16 XML declaration to the server's text; result.value is otherwise
		// returned unchanged.
		return "<?xml version='1.0' encoding='UTF-16'?>" + result.value;
	}

	public String GetIndexedValues(String xql, List<IxiaDocument> metaResultSpaceList) throws TextmlserverError
	{
		// An empty list returns "" without contacting the server.
		if(metaResultSpaceList.isEmpty())
			return "";
		
		RSData data = GetRSData(metaResultSpaceList);
	
		if (data.rs == null)
			throw TextmlserverError.MakeError("Invalid MetaResultSpace");
		
		SubListData[] pSubListData = GetSublistData(data);
		
		StringHolder result = new StringHolder();
		StringHolder errorMsg = new StringHolder();
		
		int ret;
		
		try
		{
			// Sends the result space's name with the offset/count ranges, so the server reads the
			// documents from its own copy of that space.
			ret = m_metaServices.GetIndexedValues(data.rs.SpaceName(), pSubListData, xql.getBytes("UTF-16LE"), result, errorMsg);
		}
		catch (UnsupportedEncodingException e) 
		{
			throw new ErrorImp("GetIndexedValues", e);
		}
		
		if (ret < 0)
		{
			switch (ret)
			{
			case -304:
				throw new ErrorImp(ret, "No document bases specified");
			default:
				throw new ErrorImp(ret, errorMsg.value);   
			}
		}

		return "<?xml version='1.0' encoding='UTF-16'?>" + result.value;
	}
	
	public void AddDocumentBase(String server, String documentBase)
	{
		// Passes an empty icon array rather than null.
		AddDocumentBase(server, documentBase, new byte[0]);
	}

	public void AddDocumentBase(String server, String documentBase, byte[] icon)
	{
		int result = m_metaServices.AddDocumentBase(server, documentBase, icon);
		if (result < 0)
		{
			String Msg = "Unable to add documentbase " + documentBase + " on server " + server + ", result = " + result;
			throw new ErrorImp(result, Msg);
		}
	}

	public void RemoveDocumentBase(String server, String documentBase)
	{
		int result = m_metaServices.RemoveDocumentBase(server, documentBase);
		
		if (result < 0)
		{
			String Msg = "Unable to remove documentbase " + documentBase + " on server " + server + ", result = " + result;
			throw new ErrorImp(result, Msg);
		}
	}

	public IxiaDocumentServices.Result[] GetDocuments(List<IxiaDocument> metaResultSpaceList, long xmlOptions, long fetchSize)
	{
		if(metaResultSpaceList.isEmpty())
			return new IxiaDocumentServices.Result[0];
		
		RSData data = GetRSData(metaResultSpaceList);
	
		if (data.rs == null)
			throw TextmlserverError.MakeError("Invalid MetaResultSpace");
		
		SubListData[] pSubListData = GetSublistData(data);

		DocumentArrayHolder documentList = new DocumentArrayHolder();
		StringHolder errorInfo = new StringHolder();
	
		// xmlOptions is narrowed to int. A negative result is not thrown here;
		// ResultFactory.getResults receives it together with errorInfo.
		int result = m_metaServices.GetDocuments(data.rs.SpaceName(), pSubListData, (int)xmlOptions, documentList, errorInfo);
		
		return ResultFactory.getResults(documentList.value, result, errorInfo.value);
	}

	public TextmlserverError[] RemoveDocuments(List<IxiaDocument> metaResultSpaceList, long fetchSize)
	{
		if(metaResultSpaceList.isEmpty())
			return new ErrorImp[0];
		
		RSData data = GetRSData(metaResultSpaceList);
	
		if (data.rs == null)
			throw TextmlserverError.MakeError("Invalid MetaResultSpace");
		
		SubListData[] pSubListData = GetSublistData(data);

		StringHolder errorInfo = new StringHolder();

		// On a negative result, per-document errors are parsed from errorInfo's log. On success,
		// the returned array has one null slot per document, meaning no error.
		int result = m_metaServices.RemoveDocuments(data.rs.SpaceName(), pSubListData, errorInfo);
		if (result < 0)
		{
			return ResultFactory.getErrorsFromErrorLog(result, errorInfo.value, metaResultSpaceList.size());
		}
	
		return new ErrorImp[metaResultSpaceList.size()];
	}

	public TextmlserverError[] LockDocuments(List<IxiaDocument> metaResultSpaceList, long startIndex)
	{
		return LockDocuments(metaResultSpaceList, startIndex, null);
	}
	
	public TextmlserverError[] LockDocuments(List<IxiaDocument> metaResultSpaceList, long startIndex, String lockReason)
	{
		if(metaResultSpaceList.isEmpty())
			return new ErrorImp[0];
		
		// A null reason is sent as an empty string.
		if(lockReason == null)
			lockReason = "";
		
		RSData data = GetRSData(metaResultSpaceList);
		
		if (data.rs == null)
			throw TextmlserverError.MakeError("Invalid MetaResultSpace");
		
		SubListData[] pSubListData = GetSublistData(data);
		
		StringHolder errorInfo = new StringHolder();
		
		int result = m_metaServices.LockDocuments(data.rs.SpaceName(), pSubListData, lockReason, errorInfo);
		if (result < 0)
		{
			return ResultFactory.getErrorsFromErrorLog(result, errorInfo.value, metaResultSpaceList.size());
		}
	
		return new ErrorImp[metaResultSpaceList.size()];
	}

	public TextmlserverError[] UnlockDocuments(List<IxiaDocument> metaResultSpaceList, long startIndex)
	{
		if(metaResultSpaceList.isEmpty())
			return new ErrorImp[0];
		
		RSData data = GetRSData(metaResultSpaceList);
		
		if (data.rs == null)
			throw TextmlserverError.MakeError("Invalid MetaResultSpace");
		
		SubListData[] pSubListData = GetSublistData(data);
		
		StringHolder errorInfo = new StringHolder();
		
		int result = m_metaServices.UnlockDocuments(data.rs.SpaceName(), pSubListData, errorInfo);
		if (result < 0)
		{
			return ResultFactory.getErrorsFromErrorLog(result, errorInfo.value, metaResultSpaceList.size());
		}
	
		return new ErrorImp[metaResultSpaceList.size()];
	}

	public IxiaDocumentServices.ResultData[] GetDocumentsData(List<IxiaDocument> metaResultSpaceList, String flags)
	{
		if(metaResultSpaceList.isEmpty())
			return new IxiaDocumentServices.ResultData[0];
		
		RSData data = GetRSData(metaResultSpaceList);

		if (data.rs == null)
			throw TextmlserverError.MakeError("Invalid MetaResultSpace");

		SubListData[] pSubListData = GetSublistData(data);
		
		StringArrayHolder documentData = new StringArrayHolder();
		StringHolder errorInfo = new StringHolder();
		
		int result;
		
		try 
		{
			// Unlike the query methods, which use UTF-16LE, the flags are sent as UTF-16BE bytes.
			result = m_metaServices.GetDocumentsData(data.rs.SpaceName(), pSubListData, flags.getBytes("UTF-16BE"), documentData, errorInfo);
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new ErrorImp("GetDocumentsData", e);
		}
		
		if (result < 0)
			throw new ErrorImp(result, errorInfo.value);
	
		return ResultFactory.getResultDatas(documentData.value);
	}

	public long GetInitialSort()
	{
		IntHolder sort = new IntHolder();
		int result = m_metaServices.get_InitialSort(sort);
			
		if (result < 0)
		{
			String msg = "Unable to GetInitialSort, result = " + result;
			throw new ErrorImp(result, msg);
		}
		
		// The server's int is widened to long.
		return sort.value;
	}

	public void SetInitialSort(long sort)
	{
		// The long is narrowed to int, so values outside the int range wrap: 4294967297L is sent
		// as 1.
		int result = m_metaServices.put_InitialSort((int)sort);

		if (result < 0)
		{
			String msg = "Unable to SetInitialSort, result = " + result;
			throw new ErrorImp(result, msg);
		}
	}

	public long GetSortIncrement()
	{
		IntHolder sort = new IntHolder();
		int result = m_metaServices.get_SortIncrement(sort);
			
		if (result < 0)
		{
			String msg = "Unable to GetSortIncrement, result = " + result;
			throw new ErrorImp(result, msg);
		}
	
		return sort.value;
	}

	public void SetSortIncrement(long sort)
	{
		// Same narrowing to int as SetInitialSort.
		int result = m_metaServices.put_SortIncrement((int)sort);
		if (result < 0)
		{
			String msg = "Unable to SetSortIncrement, result = " + result;
			throw new ErrorImp(result, msg);
		}
	}

	public void SetUser(String user)
	{
		int result = m_metaServices.SetUser(user);
		if (result < 0)
		{
			String msg = "Unable to SetUser, result = " + result;
			throw new ErrorImp(result, msg);
		}
	}

	/**
	 * Logs out only when both the attendant and the session are present. The ORB is left for
	 * finalize.
	 */
	public void Release()
	{
		if (m_host != null)
		{
			if (m_metaServices != null)
			{
				m_host.Logout(m_metaServices);
				m_metaServices = null;
			}

			m_host = null;
		}
	}

	/**
	 * Logs the session out when the object is collected, if Release was never called, and destroys
	 * the ORB. Release keeps the ORB, so that the session's result spaces can still tell that they
	 * have expired.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		Release();
		if (m_orb != null)
			m_orb.destroy();
		super.finalize();
	}

	/**
	 * Builds the ranges that the document calls send. Without a sublist, one range covers the
	 * whole space: offset 0, count rs.Count(). Otherwise each marked element becomes one range.
	 */
	private SubListData[] GetSublistData(RSData data)
	{
		SubListData[] pSubListData = null;
		if (data.sl == null)
		{
			pSubListData = new SubListData[1];
			pSubListData[0] = new SubListData(0, data.rs.Count());
		}
		else
		{
			Vector v = data.sl.getData().GetMarkedElements();
			pSubListData = new SubListData[v.size()];
			for (int i=0; i<pSubListData.length; i++)
			{	
				IxiaSubList.IxiaSubListData.Data d = (IxiaSubList.IxiaSubListData.Data) v.get(i);
				pSubListData[i] = new SubListData();
				// The count is nbElems + 1; for example, startElem 5 with nbElems 2 gives offset 5
				// and count 3.
				pSubListData[i].count = d.nbElems + 1;
				pSubListData[i].startOffset = d.startElem;
			}
		}
		return pSubListData;
	}

	/**
	 * Returns rs set when the list is a MetaResultSpace or a sublist whose base list is one. Any
	 * other list leaves rs null, which callers reject as "Invalid MetaResultSpace"; sl may still
	 * be set.
	 */
	private RSData GetRSData(List<com.rentano.textmlserver.IxiaDocument> metaResultSpaceList)
	{
		RSData data = new RSData();

		if (metaResultSpaceList instanceof MetaResultSpace)
			data.rs = (MetaResultSpace) metaResultSpaceList;
		
		// If the metaResultSpaceList parameter is not a MetaResultSpace
		if (data.rs == null && metaResultSpaceList instanceof IxiaSubList)
		{
			data.sl = (IxiaSubList)metaResultSpaceList;

			// If the sublist is a MetaResultSpace
			if (data.sl.getBaseList() instanceof MetaResultSpace)
				data.rs = (MetaResultSpace)data.sl.getBaseList();
		}
		
		return data;
	}

}
