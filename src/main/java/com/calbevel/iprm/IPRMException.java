/*
 * A checked exception whose toString() returns only the message, without the class name in front.
 */
package com.calbevel.iprm;

public class IPRMException extends Exception 
{
	private static final long serialVersionUID = 1L;
	String msg;
	public IPRMException(String m)
	{
		super(m);
		msg = m;
	}
	
	public String toString()
	{
		return(msg);
	}
}
