/*
 * Reversible text scrambling: the string is padded with ten "0" characters and converted to hex,
 * the hex is split into halves that are each reversed, and each digit is shifted into a letter.
 * decrypt_string undoes these steps in reverse order and drops the padding.
 */
package com.zenvator.imgviewer.utilities;

public class Cryptogram {
	/**
	 * Splits into chunks of split_length, with the last chunk holding the remainder. For example,
	 * "abcde" with 2 gives "ab", "cd", "e", and an empty source gives an empty array.
	 */
	public static String[] str_split(String source, int split_length) {
		int string_length = source.length();

		int ceil_str = (int) Math.ceil(string_length * 1.0f / split_length * 1.0f);
		String[] split_str = new String[ceil_str];

		String temp_string = source;

		for(int i = 0; i <= ceil_str - 1; i++) {
			if(i == ceil_str - 1) {
				int temp_length = string_length % split_length;
				temp_length = temp_length == 0 ? split_length : temp_length;
				split_str[i] = temp_string.substring(0,temp_length);
			} else {
				split_str[i] = temp_string.substring(0,split_length);
				temp_string = temp_string.substring(split_length);
			}
		}
		return split_str;
	}
	
	/**
	 * Writes each character code as lowercase hex with no padding, so 'A' becomes "41".
	 */
	static private String asc2hex (String text) {
		int len = text.length();
		String box = "";
	 
		for (int j = 0; j < len; j++)
			box += Integer.toHexString((int) text.charAt(j));
	 
		return box;
	}
	
	/**
	 * Reads two hex digits per character, the reverse of asc2hex for two-digit codes.
	 */
	static private String hex2asc (String text) {
		int len = text.length();
		String box = "";
		int i = 0;
	 
		while (i < len)
			box += (char) Integer.parseInt(text.substring(i, i+= 2), 16);
	 
		return box;
	}
	
	public static String encrypt_string(String _pw){
		_pw +="0000000000";
		String pw =asc2hex(_pw);
		
		int str_len = pw.length();
		String pwe ="";
		String pwh = "";
		
		//pw 切兩段, 反轉, 合併=pwh
		float x = 1.0f;
		float y = 2.0f;
		// Rounds up when splitting, so for 22 digits each half gets 11.
		int m = (int) Math.ceil(str_len*x/y*1.0f);
		
		pwh = pw.substring(0, m);
		pwh = new StringBuffer(pwh).reverse().toString();
		pwe = pw.substring(m);
		pwe = new StringBuffer(pwe).reverse().toString();
		pwh = pwh + pwe;
		
		StringBuffer tmp = new StringBuffer(pwh);
		for(int i=0;i<str_len;i++){
			// The letter offset cycles through A, B, C by position, then the digit is added. For
			// example, digit 3 at position 0 gives 'D'.
			String xx = String.valueOf((char)((65+i%3)+Integer.parseInt(String.valueOf(pwh.charAt(i)))));
			tmp.replace(i, i+1,xx);
		}
		pwh = tmp.toString()+"==";
	
		return pwh.toUpperCase();
	}
	
	public static String decrypt_string(String pwe){
		pwe = pwe.toUpperCase();
		pwe = pwe.substring(0, pwe.length()-2);	//去掉 "==" 符號
		
		int str_len = pwe.length();
		StringBuffer tmp = new StringBuffer(pwe);
		for(int i=0;i<str_len;i++){
			String xx = String.valueOf( pwe.charAt(i) - ( (65+i%3)) );
			tmp.replace(i, i+1,xx);
		}
		pwe = tmp.toString();
		
		// Splitting at half the length, rounded up, reproduces the two halves made in
		// encrypt_string.
		String[] pw = Cryptogram.str_split(pwe, (int)Math.ceil( ( ( str_len*1.0f/ 2.0f *1.0f ) ) ) );	//one half round up
		pw[0] = new StringBuffer(pw[0]).reverse().toString();
		pw[1] = new StringBuffer(pw[1]).reverse().toString();
		StringBuffer pw_add = new StringBuffer();
		pw_add.append(pw[0]);	
		for(int i=1;i<pw.length;i++){
			pw_add.append("");
			pw_add.append(pw[i]);
		}
		String stemp = hex2asc(pw_add.toString());
		// Drops the ten "0" characters that encrypt_string appended.
		return stemp.substring(0, stemp.length() - 10);
	}
	
	public static String stringToHex(String text) {
		StringBuffer sb = new StringBuffer();
	    for (int cp, i = 0; i < text.length(); i++) {
	        cp = text.charAt(i);
	        String str = new String(Integer.toBinaryString(text.charAt(i)));
	        int counter = 0;
	        for(int j = 0; j < str.length(); j++) {
	        	if(str.charAt(j) == '1') {
	        		counter++;
	        	}
	        }
	        int parity = counter % 2;
	    }
	    return sb.toString();
	}
}
