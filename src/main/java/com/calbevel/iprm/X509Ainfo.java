/*
 * A plain holder of a byte buffer, its length, a name and a code, passed whole to the native X509
 * calls.
 */
package com.calbevel.iprm;

public class X509Ainfo 
{
	public byte[]	X509AinfoData		= null;
	public int		X509AinfoDataLen	= 0;
	public String 	X509SubScriberName	= "Example Subscriber";
	public String	X509ActivationCode	= "";
}
