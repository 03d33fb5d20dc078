/*
 * Builds an Oracle SELECT statement. All tables are listed after FROM with commas and bare
 * aliases, because Oracle table aliases take no AS. Every joined table's constraint goes into
 * WHERE instead of an ON clause, and an outer join is marked with Oracle's (+) operator. The
 * caller's where, group, order and paging clauses follow, with the same null rules as the MySQL
 * builder.
 */
package com.cytelix.xmlserver.oracle;

import com.cytelix.util.Util;
import com.cytelix.xmlserver.DBVendorAC;
import com.cytelix.xmlserver.FieldInfo;
import com.cytelix.xmlserver.TableInfo;

/** Vendor-specific Oracle implementation. */

public class DBOracle extends DBVendorAC {

	/**
	 * Overrides DBVendorAC's setBundleName so this vendor reports ORAMsg.
	 */
	protected String setBundleName() {
		return "ORAMsg";
	}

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
			if (i != numColumns - 1) {
				ret.append(",");
			}
		}

		ret.append(" FROM ").append(tables[0].getTableName());
		if (tables[0].getAlias() != null) {
			ret.append(' ').append(tables[0].getAlias());
		}
		for (i = 1; i < tables.length; i++) {
			ret.append(',').append(tables[i].getTableName());
			String alias = tables[i].getAlias();
			if (alias != null) {
				ret.append(' ').append(alias);
			}
		}
		boolean hasWhere = false;
		for (i = 1; i < tables.length; i++) {
			TableInfo tbl = tables[i];
			// check if join clause is relevant
			if (tbl.getJoinType() != TableInfo.NO_JOIN) {
				if (!hasWhere) {
					ret.append(" WHERE ");
					hasWhere = true;
				} else {
					ret.append(" AND ");
				}
				ret.append(tbl.getConstraint());
				if (tbl.getJoinType() == TableInfo.OUTER_JOIN) {
					// The marker is appended after the whole constraint, so a.id=b.id becomes
					// a.id=b.id(+).
					ret.append("(+)");
				}
			}
		}

		if (!Util.nullString(whereClause)) {
			if (!hasWhere) {
				ret.append(" WHERE ");
				hasWhere = true;
			} else {
				ret.append(" AND ");
			}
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
		// the rows are counted after they are sorted
		if (!numrows.equals("0")) {
			// With offset 20 and numrows 10 this appends " OFFSET 20 ROWS FETCH NEXT 10 ROWS
			// ONLY"; a numrows of "0" adds no paging.
			ret.append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(numrows).append(" ROWS ONLY");
		}
		return ret.toString();
	}

}
