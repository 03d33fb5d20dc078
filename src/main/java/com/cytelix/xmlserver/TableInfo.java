/*
 * Holds a table name with an optional relation expression, a one-character join type and an
 * optional alias.
 */
package com.cytelix.xmlserver;

import com.cytelix.util.Util;

public class TableInfo {

	private String tblName;
	private String tblRelation;
	private char joinType;
	private String alias = null;

	public static char OUTER_JOIN = 'O';
	public static char INNER_JOIN = 'I';
	public static char NO_JOIN = '-';


	public TableInfo (String tblName, String tblRelation, char joinType) {

		this.tblName = tblName;
		this.tblRelation = tblRelation;
		this.joinType = joinType;
	}

	public TableInfo (String tblName) {

		this.tblName = tblName;
		tblRelation = null;
		joinType = NO_JOIN;
	}

	public void setAlias (String alias) {

		this.alias = alias;

	}

	public String getTableName() {

		return tblName;
	}


	public String getConstraint() {

		return tblRelation;
	}


	public String getAlias() {

		return alias;
	}

	public char getJoinType() {

		// A join type given to the three-argument constructor is ignored whenever Util.nullString
		// reports the relation as empty, so NO_JOIN is returned then.
		if (Util.nullString(tblRelation))
			return NO_JOIN;
		else
			return joinType;
	}
}
