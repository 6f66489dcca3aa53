/*
 * Unpacks downloaded book fragment files that sit in Device.bookDir() as "<bookName>_<fragmentID>"
 * into a per-book directory. Fragment "0" is opened as a zip and extracted into "<bookName>/",
 * after which .zip files in that tree are extracted beside themselves and deleted. When fragment
 * "0" is not a valid zip, it is moved into the new directory under the name bookName. Every other
 * fragment is moved into that directory unchanged, and extractAllInside checks each entry path
 * before any extraction happens.
 */
package com.zenvator.utilities;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.unit.Book;
import com.zenvator.unit.Device;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class BookUtil{

	private static BookUtil instance;
	private static String classTag = "BookUtil";
	
	public static BookUtil getInstance(){
		if (instance == null) instance = new BookUtil();
		return instance;
	}
	
	
	private BookUtil(){		
	}
	
	
	public  void extractFragment(String bookName, Book.Fragment fragment){
		if (fragment.fragmentID.equals("0")) {

			// E.g. bookName "abc" reads bookDir+"abc_0" and extracts into bookDir+"abc/".
			boolean extracted = extractFragmentRecursive (Device.bookDir() + bookName + "_" + fragment.fragmentID, 	//file zip
			Device.bookDir() + bookName + "/" );	// dir

			// cover
			if (!extracted) {
				File cover = new File (Device.bookDir() + bookName + "_" + fragment.fragmentID );
				File dir = new File (Device.bookDir() + bookName);
				dir.mkdir ();
				cover.renameTo(new File (dir, bookName));
			}
		} else {
			File src = new File (Device.bookDir() + bookName + "_" + fragment.fragmentID );
			File dst = new File (Device.bookDir() + bookName + "/" + bookName + "_" + fragment.fragmentID );
			// Moves into the folder created by fragment 0, so that fragment has to be handled
			// first for the rename to find its target directory.
			src.renameTo(dst);
		}
	}
	
	
	/**
	 * Recurses into subdirectories; each valid zip, matched case-insensitively, is extracted and
	 * then deleted, while invalid or failing ones are logged and left in place.
	 */
	public void extractFileInside ( String  zip_file_name ) {
		File root=new File( zip_file_name );

		if ( root.isDirectory () ) {

			String[] files = root.list();
			int count = files.length;
			for ( int i=0; i < count; i++)  {
				String s=zip_file_name +"/"+ files [i];
				File f=new File(s);
				if ( f.isDirectory()) {
					extractFileInside(s);
				} else if ( s.toLowerCase().endsWith(".zip") ) {
					try {
						ZipFile zipFile = new ZipFile(s);
						if( zipFile.isValidZipFile() ) {

							// E.g. ".../abc/pages.zip" becomes the folder ".../abc/pages/".
							String destination = s.substring(0, s.length() - ".zip".length());
							extractAllInside ( zipFile, destination + "/" );
							f.delete();
						}
					} catch (Exception e) {
						Log.e(Constants.logTag, classTag + ": " + e.toString());
					}
				}
			}
		}
	}

	
	/**
	 * Returns true only after a valid zip is extracted and deleted; a missing or unreadable file
	 * is logged and gives false, which sends fragment 0 to the cover branch.
	 */
	public  boolean extractFragmentRecursive (String zip_file_name, String destination) {
		boolean success = false;
		try {

			File file = new File(zip_file_name);
			ZipFile zipFile = new ZipFile(file);
			if( zipFile.isValidZipFile() ) {
				extractAllInside ( zipFile, destination  );
				file.delete();
				// Run Recursive
				extractFileInside ( destination );
				success = true;			
			}
		} catch (Exception e) {
			Log.e(Constants.logTag, classTag + ": " + e.toString());
		}
		return success;
	}

	private void extractAllInside ( ZipFile zipFile, String destination ) throws Exception {
		File base = new File(destination).getCanonicalFile();
		// The trailing separator stops a sibling such as "/books/abc2" from passing a prefix test
		// against "/books/abc".
		String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		List headers = zipFile.getFileHeaders();
		if (headers != null) {
			for (Object o : headers) {
				String name = ((FileHeader) o).getFileName();
				File target = new File(base, name).getCanonicalFile();
				// Every entry is checked before extractAll runs, so an entry like "../x" throws
				// and nothing is written.
				if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
					throw new IOException("Entry outside destination: " + name);
				}
			}
		}
		zipFile.extractAll ( destination );
	}


}
