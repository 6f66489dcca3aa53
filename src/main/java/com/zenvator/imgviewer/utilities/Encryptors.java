/*
 * Scrambles files in two ways. Both action overloads read the input file byte by byte and XOR each
 * byte with a key that repeats the character codes of quote, either gathering the result into a
 * String or writing it to the given stream. encrypt copies the file in blocks of encryptionLevel
 * bytes behind a header and appends a 6-byte separator, taken from a fixed cycle of eight, after
 * each block. decrypt checks that header, drops the separators and truncates the output to the
 * computed content length. On their normal path the methods close a passed-in output stream, and
 * any exception is printed and swallowed.
 */
package com.zenvator.imgviewer.utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Encryptors {
	/**
	 * Block size in bytes for encrypt and decrypt; decrypt's content-length formula also depends
	 * on it, so both sides must use the same value.
	 */
	private static int encryptionLevel = 100;
	
	/**
	 * Marker that encrypt writes before the first block; decrypt returns false when its first read
	 * does not start with it.
	 */
	private static String headerStr = "V7K_0+";
	/**
	 * Each key value is the UTF-16 char code of one char of quote; OutputStream.write(int) keeps
	 * only the low 8 bits, so codes above 255 lose their upper bits.
	 */
	private static int[] getKey(final String quote){
		
		final char[] key = quote.toCharArray();
		final int []keyArray = new int[quote.length()];
		for (int i = 0, j = quote.length() ; i < j ; i++){
			
			keyArray [i] = (int)key[i];
		}
		return keyArray;
	}
	
	public static String action(String inFileName, String quote){
	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result = "";
		
		try{
			final int[] keyArray = getKey(quote);
			
			int count = 0;	
			File inFile = new File(inFileName);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inFile),2048);	
			
			int code = 0;
			
			do{
				code = bis.read();
				// An empty quote gives a zero-length key, so the modulo on the first byte throws
				// ArithmeticException, which the catch prints, and the String overload returns "".
				if (code != -1)
					baos.write( code ^ keyArray[count % keyArray.length]);
				count++;
			}while( code != -1 );
	
			bis.close();
		
			baos.flush();
			baos.close();
			// Decodes the XORed bytes with the platform default charset.
			result = baos.toString();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void action(String inFileName, String quote, FileOutputStream os){
	
		try{
			final int[] keyArray = getKey(quote);
			
			int count = 0;	
			File inFile = new File(inFileName);
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inFile),2048);	
			
			int code = 0;
			
			do{
				code = bis.read();
				if (code != -1)
					os.write( code ^ keyArray[count % keyArray.length]);
				count++;
			}while( code != -1 );
	
			bis.close();
		
			os.flush();
			os.close();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void encrypt(String inFileName, FileOutputStream os){
		final String []keyArray = {	"esb@fu",
				 					"3278ti",
				 					"32jbv^",
				 					"#he#re",
				 					"43@v2v",
				 					"77*cv(",
				 					"+_*#%~",
				 					"()%dhe"};
		try{
			int count = 0;
			File inFile = new File(inFileName);
			// Opening and closing the file once makes a missing file throw before anything reaches
			// os.
			new FileInputStream(inFile).close();
			
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inFile),2048);	
			byte code[] = new byte[encryptionLevel];

			int read;
			while((read = bis.read(code)) != -1){

				// The header goes out only once a first block has been read, so an empty input
				// yields empty output.
				if (count == 0){
						os.write(headerStr.getBytes());
				}

				os.write( code, 0, read );
				// Separators cycle every 8 blocks; each string is 6 ASCII chars, which matches the
				// size of decrypt's keyCode.
				os.write( (keyArray[count % keyArray.length]).getBytes());
				count++;
			}
	
			bis.close();
		
			os.flush();
			os.close();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static boolean decrypt(String inFileName, FileOutputStream os){

		BufferedInputStream bis = null;
		try{
			int count = 0;
			File inFile = new File(inFileName);
			new FileInputStream(inFile).close();
			
			bis = new BufferedInputStream(new FileInputStream(inFile),2048);	
			byte code[] = new byte[encryptionLevel];
			byte keyCode[] = new byte[ 6 ];
			// The content is what remains without the header and the 6 separator bytes after
			// each block of up to 100.
			long content = inFile.length() - headerStr.length();
			// Example: a 250-byte original encrypts to 6 + 106 + 106 + 56 = 274 bytes; 274 - 6 =
			// 268, (268 + 105) / 106 = 3 blocks, and 268 - 18 = 250.
			content -= keyCode.length * ((content + encryptionLevel + keyCode.length - 1) / (encryptionLevel + keyCode.length));

			while(bis.read(code) != -1 ){

				if (count == 0){

					String checkCrypt = new String(code);

					if (checkCrypt.startsWith(headerStr)){
						// The header takes 6 of the first 100 bytes, leaving 94 content bytes; the
						// next 6 bytes read into keyCode complete the first 100-byte block.
						byte [] noCrypt = new byte[code.length - headerStr.length()];
						System.arraycopy(code,headerStr.length(),noCrypt,0,code.length - headerStr.length());
						os.write( noCrypt );
						bis.read(keyCode);
						os.write( keyCode );
					}else
						return false;
				}else{
					os.write( code );
				}
				// skip the separator written after each block
				bis.read(keyCode);

				count++;
			}
			// A last, short block leaves separator and old bytes after the content; they are cut off.
			os.getChannel().truncate(Math.max(content, 0));
			os.flush();
			
		}catch (Exception e) {
			e.printStackTrace();	
			return false;
		}finally{
			try {bis.close();} catch (Exception e2) {}
			try {bis.close();} catch (Exception e2) { }
			try {os.close();} catch (Exception e2) {}
		}
		return true;
	}

}
