/*
 * STAND-IN, not the server: the document server's Kerberos login object of the stand-in.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.ByteArrayHolder;
import com.Ixiasoft.Textml4.GSSAPIPOA;
import com.Ixiasoft.Textml4.ServerHolder;

/** Accepts the client's GSS-API tokens; with Kerberos off every exchange fails. */
class GSSAPIImpl extends GSSAPIPOA
{
	private final StandInServer m_server;

	GSSAPIImpl(StandInServer server)
	{
		m_server = server;
	}

	public int Transfer(byte[] token, ByteArrayHolder reply)
	{
		reply.value = new byte[0];
		return -1;
	}

	public int GetServer(ServerHolder session)
	{
		return -1;
	}
}
