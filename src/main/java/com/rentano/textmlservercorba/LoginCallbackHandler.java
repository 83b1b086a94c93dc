package com.rentano.textmlservercorba;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the JAAS login with a fixed user name and password.
 */
class LoginCallbackHandler implements CallbackHandler
{
	public LoginCallbackHandler(String user, String password)
	{
		m_user = user;
		m_password = password;
	}

	/**
	 * Any callback other than a name or password one is refused.
	 */
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		for (Callback callback : callbacks)
		{
			if (callback instanceof NameCallback)
			{
				((NameCallback) callback).setName(m_user);
			}
			else if (callback instanceof PasswordCallback)
			{
				((PasswordCallback) callback).setPassword(m_password == null ? null : m_password.toCharArray());
			}
			else
			{
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	private String m_user;
	private String m_password;
}
