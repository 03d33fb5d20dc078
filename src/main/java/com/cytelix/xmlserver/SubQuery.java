package com.cytelix.xmlserver;

import java.sql.SQLException;

/**
 *  contains currently set query and It's name found in the xmlns:query
 * tag.
 */
public class SubQuery  {

	private String name;
	private QueryStatementIF query;

	private String masterTbl;
	private String masterField;
	private String fkExpression;

	/** returns name of this sub-query - value of the name attribute. */
	public String getName() {

		return name;
	}

	/** returns the query statement of this sub-query */
	public QueryStatementIF getQuery() {

		return query;
	}

	/** Returns expression to select only records in child query that are associated with current master field record */

	public String getFKExpression() {

		return fkExpression;
	}

	void close() throws SQLException{

		if (query != null)
			query.close();
	}

	/**
	 * Creates a sub-query from its name, query statement and foreign key expression
	 */
	SubQuery(String name, QueryStatementIF query, String fkExpr) {

		this.name = name;
		this.query = query;
		fkExpression = fkExpr;
	}
}
