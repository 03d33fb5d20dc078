/*
 * Reports -1 as every table's last-modified time, whatever the name.
 */
package com.cytelix.xmlserver.def;

import com.cytelix.xmlserver.AppCacheIF;

public class AppCache implements AppCacheIF {

	public long tblLastModified(String tblName) {
		return -1;
	}

}
