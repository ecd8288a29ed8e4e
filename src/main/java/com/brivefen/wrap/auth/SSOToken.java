/*
 * Immutable holder for a login credential: its kind (cookie, attribute or username), a name and a
 * value. ACAuthenticationProvider fills USERNAME tokens with the username and the password.
 */
package com.brivefen.wrap.auth;

import java.io.Serializable;

public final class SSOToken implements Serializable
{
    private static final long serialVersionUID = -5622305192167047479L;

    public enum Type
    {
        COOKIE, ATTRIBUTE, USERNAME
    }

	private final Type mType;
	private final String mName;
	private final String mValue;
	
	public SSOToken(Type type, String name, String value)
	{
		mType = type;
		mName = name;
		mValue = value;
	}

	public Type getType()
	{
		return mType;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getValue()
	{
		return mValue;
	}

}
