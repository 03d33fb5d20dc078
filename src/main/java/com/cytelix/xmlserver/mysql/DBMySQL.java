/*
 * Builds a MySQL SELECT statement from field and table descriptions. The first table is the FROM
 * table. An outer-joined table becomes a LEFT JOIN with its constraint in ON, and any other table
 * is listed after a comma. Only inner-join constraints are added to WHERE, joined by AND with the
 * caller's where clause. tables must hold at least one entry, and groupClause, orderClause and
 * numrows must be non-null.
 */
package com.cytelix.xmlserver.mysql;

import com.cytelix.util.Util;
import com.cytelix.xmlserver.DBVendorAC;
import com.cytelix.xmlserver.FieldInfo;
import com.cytelix.xmlserver.TableInfo;

/** Vendor-specific MySQL implementation. */

public class DBMySQL extends DBVendorAC {

	public String genQueryStatement(FieldInfo[] fields, TableInfo[] tables,
			boolean distinct, String whereClause, String orderClause,
			String groupClause, String offset, String numrows) {

		StringBuffer ret = new StringBuffer("SELECT ");
		if (distinct) {
			ret.append("DISTINCT ");
		}

		int i;
		int numColumns = fields.length;
		for (i = 0; i < numColumns; i++) {
			FieldInfo fldInfo = fields[i];
			
			ret.append(fldInfo.toString());
			
			// Commas go between columns only, so no separator trails the last one.
			if (i != numColumns - 1) {
				ret.append(",");
			}
		}

		ret.append(" FROM ").append(tables[0].getTableName());
		if (tables[0].getAlias() != null) {
			ret.append(" AS ").append(tables[0].getAlias());
		}

		// Now take care about joins between tables
		// First of all let identify to which table
		// the join clause is attached.
		for (i = 1; i < tables.length; i++) {
			TableInfo tbl = tables[i];
			String alias = tbl.getAlias();
			if (tbl.getJoinType() == TableInfo.OUTER_JOIN) {
				ret.append(" LEFT JOIN ").append(tbl.getTableName());
				if (alias != null) {
					ret.append(" AS ").append(alias);
				}
				ret.append(" ON ").append(tbl.getConstraint());
			} else {
				// A table that is neither outer-joined nor inner-joined is listed here too, but
				// the WHERE loop below adds no constraint for it.
				ret.append(',').append(tbl.getTableName());
				if (alias != null) {
					ret.append(" AS ").append(alias);
				}
			}
		}
		boolean hasWhere = false;
		// Example: A AS a, then B inner-joined on a.id=b.id, with whereClause x=1, offset 0 and
		// numrows 10, gives "... FROM A AS a,B AS b WHERE a.id=b.id AND x=1 LIMIT 0,10".
		for (i = 1; i < tables.length; i++) {
			if (tables[i].getJoinType() == TableInfo.INNER_JOIN) {
				if (!hasWhere) {
					ret.append(" WHERE ");
					hasWhere = true;
				} else
					ret.append(" AND ");
				ret.append(tables[i].getConstraint());
			}
		}

		if (!Util.nullString(whereClause)) {
			if (!hasWhere) {
				ret.append(" WHERE ");
				hasWhere = true;
			} else
				ret.append(" AND ");
			ret.append(whereClause);
		}

		if (groupClause.length() > 0) {
			ret.append(" GROUP BY ");
			ret.append(groupClause);
		}
		if (orderClause.length() > 0) {
			ret.append(" ORDER BY ");
			ret.append(orderClause);
		}
		// A numrows of "0" means no row limit, and offset is then ignored.
		if (!numrows.equals("0")) {
			ret.append(" LIMIT ").append(offset).append(',').append(numrows);
		}
		return ret.toString();
	}

}
