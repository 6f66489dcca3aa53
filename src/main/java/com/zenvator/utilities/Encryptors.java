/*
 * Scrambles and restores file contents in two separate ways: XOR against a repeating key (xor and
 * both action methods), and a framing (encrypt, decrypt) that writes a header once, then each
 * 100-byte chunk followed by a 6-byte filler. decrypt undoes encrypt only while both use the same
 * chunk size, header and filler length. Exceptions are printed, not thrown.
 */
package com.zenvator.utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Encryptors 
{
	/**
	 * Chunk size for both encrypt and decrypt; decrypt's offsets depend on it matching the size
	 * used when the file was encrypted.
	 */
	private static int encryptionLevel = 100;
	private static String headerStr = "V7K_0+";

	/**
	 * An empty key gives an empty array, so the callers' modulo by its length throws, and they
	 * catch it.
	 */
	private static int[] getKey(String key)
	{ 
		char[] temp= key.toCharArray();
		int key_int[]= new int[key.length()];

		for (int i=0;i<key.length();i++)
		{
			key_int[i] = (int)temp[i];    
		} 

		return key_int;
	}

	public static String xor(byte[] arr,String key)
	{
		String ret= "";

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int output = 0,count=0,x=0;

			int key_int[] = getKey(key);

			InputStream in = new ByteArrayInputStream(arr);
			BufferedInputStream bufin = new BufferedInputStream(in,2048);

			do
			{	
				x = bufin.read();

				// The loop also runs for the end marker -1, writing one extra value; the substring
				// below keeps only the first arr.length characters of the decoded text.
				output = key_int[count % key_int.length] ^ x;
				out.write(output);
				count++;
			} while (x != -1);

			bufin.close();
			out.flush(); 
			out.close(); 
			ret=out.toString();
			ret = ret.substring(0, arr.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public static String action(String path,String key)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int output = 0,count=0,x=0;

			int key_int[] = getKey(key);

			File filePath  = new File(path);

			InputStream in=new FileInputStream(filePath);
			BufferedInputStream bufin=new BufferedInputStream(in,2048);

			do
			{	
				x = bufin.read();
				// Breaking here keeps the end marker out, so there is one XORed byte per file
				// byte.
				if (x == -1) break;

				output = key_int[count % key_int.length] ^ x;

				out.write(output);
				count++;
			} while (x != -1);

			bufin.close();
			out.flush(); 
			out.close(); 
			return out.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";

	}

	public static void action(String path,String key,FileOutputStream out)
	{
		try
		{
			int output = 0,count=0,x=0;

			int key_int[] = getKey(key);

			File filePath  = new File(path);

			InputStream in=new FileInputStream(filePath);
			BufferedInputStream bufin=new BufferedInputStream(in,2048);

			do
			{	
				x = bufin.read();
				if (x == -1) break;

				// With a 3-char key, bytes 0, 3 and 6 use key_int[0]; write(int) keeps only the
				// low 8 bits.
				output = key_int[count % key_int.length] ^ x;

				out.write(output);
				count++;
			} while (x != -1);

			bufin.close();
			out.flush(); 
			// The caller's stream is closed here.
			out.close(); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}


	public static void encrypt(String path,FileOutputStream out)
	{
		// filler blocks appended after each chunk of data
		String encryptStr[]=new String[]{
				"esb@fu","3278ti","32jbv^",
				"#he#re","43@v2v","77*cv(",
				"+_*#%~","()%dhe"};

		try
		{
			int count=0;

			File filePath  = new File(path);

			InputStream in=new FileInputStream(filePath);
			BufferedInputStream bufin=new BufferedInputStream(in,2048);
			int bufferSize=encryptionLevel;
			byte[] encryptBuffer = new byte[bufferSize];
			int read;

			while((read = bufin.read(encryptBuffer))!=-1)
			{
				if(count==0)
				{
					// An empty file produces no output, not even the header.
					out.write(headerStr.getBytes());
				}
				out.write(encryptBuffer, 0, read);
				// Fillers cycle by chunk index, so the ninth chunk reuses the first; each is 6
				// bytes, matching decrypt's skip size.
				out.write(encryptStr[count%encryptStr.length].getBytes());
				count++;
			}

			bufin.close();
			out.flush(); 
			out.close(); 

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public static boolean decrypt(String path,FileOutputStream out)
	{

		BufferedInputStream bufin=null;
		try
		{
			File filePath  = new File(path);

			InputStream in=new FileInputStream(filePath);
			bufin=new BufferedInputStream(in,2048);

			int bufferSize=encryptionLevel;

			byte[] decryptBuffer = new byte[bufferSize];
			byte[] encryptBuffer = new byte[6];
			// The content is what remains without the header and the 6 filler bytes after each
			// block of up to 100.
			long content = filePath.length() - headerStr.length();
			// Subtracts 6 for each started 106-byte frame: a 250-byte source encrypts to 274
			// bytes, so content=268, frames=(268+105)/106=3, and 268-18=250.
			content -= encryptBuffer.length * ((content + bufferSize + encryptBuffer.length - 1) / (bufferSize + encryptBuffer.length));

			int count=0;
			while((bufin.read(decryptBuffer))!=-1)
			{
				if(count==0)
				{
					String str=new String(decryptBuffer);
					if(str.startsWith(headerStr))
					{	//Header matched
						// The first 100 bytes include the header, leaving 94 content bytes; the 6
						// bytes read next complete the chunk before its filler is skipped.
						byte[] withoutHeader=new byte[decryptBuffer.length - headerStr.length()];
						System.arraycopy(decryptBuffer, headerStr.length(), withoutHeader, 0, decryptBuffer.length - headerStr.length());
						out.write(withoutHeader);
						bufin.read(encryptBuffer);
						out.write(encryptBuffer);
					}
					else
					{
						// The finally block still closes both streams.
						return false;
					}

				}
				else
				{
					out.write(decryptBuffer);
				}
				// skip the filler block that follows each chunk
				bufin.read(encryptBuffer);
				count++;

			}
			// A last, short block leaves filler and old bytes after the content; they are cut off.
			out.getChannel().truncate(Math.max(content, 0));
			out.flush(); 


		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;

		}
		finally
		{
			try
			{
				bufin.close();
			}catch(Exception e)
			{
			}
			try
			{
				out.close(); 
			}catch(Exception e)
			{
			}
		}

		return true;

	}
}
