/*
 * Runs one GSS-API context-initialization step as a PrivilegedAction. It requests mutual
 * authentication and credential delegation, passes the stored token to initSecContext and returns
 * the output token; a GSSException becomes a TextmlserverError.
 */
package com.rentano.textmlservercorba;

import com.rentano.textmlserver.TextmlserverError;

import java.security.PrivilegedAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

class PrivilegedActionImpl implements PrivilegedAction<byte[]> {
	private GSSContext secContext=null;
	private byte[] token = new byte[0];
	
	public PrivilegedActionImpl(GSSContext secContext, byte[] token) { 
		this.secContext = secContext;
		this.token = token;
			
	}
	
	public byte[] getToken()
	{
		return this.token;
	}
	
	public byte[] run() {
		try {
			secContext.requestMutualAuth(true);
			secContext.requestCredDeleg(true);
			return secContext.initSecContext(token, 0, token.length);
		} catch (GSSException e) {
			throw TextmlserverError.MakeError(e.toString());
		}
	}
}
