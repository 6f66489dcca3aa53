/*
 * Reversibly scrambles strings. encrypt_string pads with ten '0' characters, writes each character
 * as hex, reverses each half of the hex text, turns each digit into a letter by adding 'A', 'B' or
 * 'C' in turn, and appends "=="; decrypt_string undoes those steps in reverse order. str_split
 * does the halving for both, and the two hex helpers convert between text and hex.
 */
package com.zenvator.utilities;

public class Cryptogram {
	
	/**
	 * The piece count is ceil(len / p_len); the last piece holds the remainder, or a full p_len
	 * when len divides evenly. E.g. "abcde" with 2 gives "ab", "cd", "e"; an empty string gives an
	 * empty array.
	 */
	public static String[] str_split(String str, int p_len) {
	    int len = str.length();
	    int num = (int) Math.ceil(len * 1.0F / p_len * 1.0F);
	    String[] dest = new String[num];
	    String tempStr = str;
	    for (int i = 0; i < dest.length; i++) {
	        if (i == dest.length - 1) {
	            int remainder = len % p_len;
	            remainder = (remainder == 0) ? p_len : remainder;
	            dest[i] = tempStr.substring(0, remainder);
	        } else {
	            dest[i] = tempStr.substring(0,p_len);
	            tempStr = tempStr.substring(p_len);
	        }
	    }
	    return dest;
	}

	private static String asc2hex(String str) {
		int len = str.length();
		String m = "";
		for(int i=0; i<len; i++) {
			char c = str.charAt(i);       
			int j = (int) c;       
			String h = Integer.toHexString(j);
			m += h;
		}
		return m;
	}

	private static String hex2asc(String value) {
		int len = value.length();
		String m = "";
		for(int i=0; i<len; i+=2) {
			int j = Integer.parseInt(value.substring(i, i+2) , 16 );
			m += (char) j;
		}
		return m;
	}
	
	//Encrypt
	public static String encrypt_string(String str){
		//Convert to asccii to hex data
		str += "0000000000";
		str = asc2hex(str);
		int iLen = str.length();
		//Divide string by 2
		double d = iLen * 1.0f / 2.0f *1.0f;	
		// The ten-character pad makes the hex at least 20 long, so this half length always yields
		// two pieces; e.g. the padding alone gives "30" ten times, split into two pieces of 10.
		int iStrLength = (int)Math.ceil(d);
		//Cat string and reverse
		String segArr [];
		segArr = str_split(str, iStrLength);
		segArr[0] = (new StringBuffer(segArr[0])).reverse().toString();
		segArr[1] = (new StringBuffer(segArr[1])).reverse().toString();
		str = segArr[0] + segArr[1];
		//Plus char
		StringBuffer sb = new StringBuffer(str);
    char ch;
		for (int i = 0; i < iLen; i++) {      
      // The offset cycles through 'A', 'B', 'C' by position; e.g. digit '3' at index 1 becomes
      // 'B'+3 = 'E'.
      ch = (char)(65 + (i % 3));
      sb.replace(i,i+1, String.valueOf((char)(Integer.parseInt(String.valueOf(str.charAt(i))) + ch))); 
    }
		str = sb.toString();
		str += "==";
		str = str.toUpperCase();
		return str;
	}

  //Decrypt
  public static String decrypt_string(String str){
    str = str.toUpperCase();
    str = str.substring(0, str.length() - 2);
    char ch;
    int iLen = str.length();
    StringBuffer sb = new StringBuffer(str);
    for (int i = 0; i < iLen; i++) {      
      ch = (char)(65 + (i % 3));
      // Subtracting the same position offset gives back the digit value, written out as decimal
      // text.
      sb.replace(i,i+1, String.valueOf(str.charAt(i) - ch)); 
    }
    str = sb.toString();
    //Divide string by 2
    double d = iLen * 1.0F / 2.0F *1.0F; 
    int iStrLength = (int)Math.ceil(d);
    //Cat string and reverse
    String segArr [];
    segArr = str_split(str, iStrLength);
    segArr[0] = (new StringBuffer(segArr[0])).reverse().toString();
    segArr[1] = (new StringBuffer(segArr[1])).reverse().toString();
    StringBuffer sb2 = new StringBuffer();
    sb2.append(segArr[0]);
    for(int i=1; i<segArr.length; i++) {
      sb2.append(""); 
      sb2.append(segArr[i]); 
    }
    str = hex2asc(sb2.toString());
    // Drops the ten padding characters added by encrypt_string.
    str = str.substring(0, str.length() - 10);
    return str;
  }

	//Computes the bit parity of each character; nothing is appended to the result.
	public static String stringToHex(String s) {

    StringBuffer hex = new StringBuffer();
    
    for(int j = 0; j < s.length(); j++) {
      int iCount = 0;
          
      String binary = new String(Integer.toBinaryString( s.charAt(j)));
      
      for(int i = 0; i < binary.length(); i++)
        if(binary.charAt(i) == '1')
          iCount++;
              
      // E.g. 'A' is 1000001 in binary, which has two ones, so its parity is 0.
      int parity = iCount % 2;
    }
    
    return hex.toString();
  }
}
