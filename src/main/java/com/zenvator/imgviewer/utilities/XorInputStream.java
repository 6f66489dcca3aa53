/*
 * Input filter that XORs bytes from the bulk read with the key's bytes in turn; cursor persists
 * across calls, so the key picks up where the previous read stopped.
 */
package com.zenvator.imgviewer.utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends FilterInputStream{

	 byte key[];
	 int cursor = 0;
	 int keyLen;
	 
		public XorInputStream(InputStream is, String _key) throws Exception {
			super(is);
			if (_key.length() == 0)
				{
				 throw new Exception("Key cannot be empty String");	
				}
			this.key = _key.getBytes();
			keyLen = _key.length();
			cursor  = 0;
		}

		public int read(byte[] buffer, int offset, int length) throws IOException{

			// At end of stream r is -1, so the loop is skipped and -1 is returned.
			int r = in.read(buffer, offset, length);
			for(int i = 0; i < r; ++i) {
				buffer[offset + i] = (byte) ((buffer[offset + i] ^ key[cursor%keyLen]) & 0xFF);
				++cursor;
	    		}
			return r;
		}

		public void skipDummy() throws IOException{
			// Skips up to 133 underlying bytes without moving cursor, so the key position is
			// unchanged.
			in.skip(133);
		}
	}
