package com.esri.arcgis.discovery.admin.system;

import java.io.File;
import java.io.FileFilter;

class ExcludeFileFilter implements FileFilter {

	private static final String[] names = new String[]{decode(""), decode("")};
	final SystemManager manager;

	ExcludeFileFilter(SystemManager manager){
		this.manager = manager;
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
					key = 33;
					break;
				case 2:
					key = 59;
					break;
				case 3:
					key = 115;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/* Accepts everything except files with the excluded name or suffix */
	public boolean accept(File p) { 
	   if (p.isFile() && (p.getName().equals(names[0]) || p.getName().endsWith(names[1]))) {
		   return false;
	   }
		   
	   return true;
	}	
}
