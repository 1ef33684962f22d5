/*
 * A FileFilter whose work is a side effect. For each name ending in the second suffix, it derives
 * a sibling name and deletes the file when that sibling is missing. accept always returns false,
 * so File.listFiles with this filter returns an empty array after the deletions are done.
 */
package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class OrphanFileFilter implements FileFilter {

	private static final String[] suffixes = new String[]{decode(""), decode("")};
	final ServerDirectoryCleaner cleaner;

	OrphanFileFilter(ServerDirectoryCleaner cleaner){
		this.cleaner = cleaner;
	}       	

	// Decodes a string that is stored XOR-encoded in the class file
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 49;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/* Deletes a matching file whose companion file no longer exists; always returns false */
	public boolean accept(File p) { 
		String fileName = p.getName();
		if (fileName.endsWith(suffixes[1])){
		  // The name is cut at the first occurrence of the first suffix. For a name made of A,
		  // then the first suffix, then more text, the companion looked for is A, in the same
		  // directory.
		  String strippedName = fileName.substring(0, fileName.indexOf(suffixes[0]));
		  File parent = p.getParentFile();
		  File pe = new File(parent.getAbsolutePath() + File.separator + strippedName);
		  if (!pe.exists()){
			  p.delete();
		  }
		}		   
		return false;
	}	
}
