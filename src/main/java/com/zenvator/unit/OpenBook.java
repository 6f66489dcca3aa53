/*
 * Holds open and close messages and a flip mode, defaulting to empty and zero.
 */
package com.zenvator.unit;

public class OpenBook {
	public String openMsg="";
	public String closeMsg="";
	public int flipMode=0;
}
