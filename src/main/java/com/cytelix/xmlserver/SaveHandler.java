package com.cytelix.xmlserver;

import com.cytelix.util.SQLGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

/**
 * SaveHandler class used to store data from an application document into the database. It provides functionality for handling a basic
 * operation on a single record of data. For more complex functionality a class extending from this one should be provided.
 * There are two sets of data elements, a set of constants and a set of structures, that need to be understood for this class to be
 * useful. Constants are used by an extending class to indicate when persistence can happen. Those constants (AUTO_COMMIT, ROW_COMMIT,
 * ROWSET_COMMIT, DOCUMENT_COMMIT) are returned by the setCommitLevel() method.Corresponding structure for each of these constants is
 * a transaction.
 * <OL>
 * <LI>AUTO_COMMIT - data storage operations need to be committed as soon as they happen.</LI>
 * <LI>ROW_COMMIT - commit needs to be initiated after each one data row (basic data recod) is stored</LI>
 * <LI>ROWSET_COMMIT - commit should happen only after several recods are stored. For this to happen handler implementation must provide
 * functionality to recognize when to deliver the end of rowset signal and send it to this class</LI>
 * <LI>DOCUMENT_COMMIT - The whole document should be stored before commit. If a document is extensively nested this level might
 * exhaust the database engine's resources</LI>
 * </OL>
 * SaveHandler is the default implementation and ROW_COMMIT is the default commit level.
 */
public class SaveHandler {


	/** semantical synonim for auto_commit */
	public final static int AUTO_COMMIT = 0;
	/** Auto commit of each one row */
	public final static int ROW_COMMIT = 1;
	/** Auto commit of each one rowset - set of records */
	public final static int ROWSET_COMMIT = 2;
	/** Auto commit of document*/
	public final static int DOCUMENT_COMMIT = 3;

	/** Modifies a record */
	public final static int MODIFY_RECORD = 10;
	/** Inserts a new record */
	public final static int INSERT_RECORD = 11;
	/** Deletes a record */
	public final static int DELETE_RECORD = 12;
	/** No operation specified - no field changed */
	public final static int NULL_OPERATION = 13;


	/** stores the connection pool reference from the XDBApplication */
	protected DBPoolIF dbPool;

	/** stores the database response analyser reference from the XDBApplication */
	protected DBVendorIF dbAnalyzer;

	/**
	 * AppUserIF implementation retrieved from context processed is currently running under. When it is null, connections from the
	 * associated connection pool are used.
	 */
	protected AppUserIF user = null;


	/** Database connection opened on user connection pool */
	protected Connection conn = null;

	/** Exception returned to the FormHandler - it can be ignored or re-thrown at will */
	protected XSQLException se;

	/** Field expression for selecting the records defined by the Primary key and its value */
	protected String pkConstraint;

	/** Primary key value bound to the parameter of pkConstraint, or null when pkConstraint has no parameter */
	private String pkParam = null;

	/**
	 * A record identifier assigned after the record is successfully stored to the database. It is to be used only in special cases when
	 * general structure of a query result cannot be given information on how to handle a returning record id. This field cannot have
	 * any influence on document processing.
	 *
	 */
	protected String recordID = null;

	/**
	 * Error flag used for marking record of transactions. When a phase of transaction stack is closed, commit performed or rollback
	 * performed this flag is reset.
	 */
	private boolean errorFlag;

	/**
	 * Context ID from the xml we are currently processing
	 */
	private String ctxID = null;


	/** Returns commit level. Override this method in the extending class to indicate the database operation commit level.
	*  e.g. for transaction processing you should return DOCUMENT_COMMIT
	*/
	public int setCommitLevel() {

		return ROW_COMMIT;
	}

	/** returns exception to the FormHandler*/

	public final XSQLException getXSQLException() {

		if (se.needToThrow())
			return se;
		else
			return null;
	}

	public void setUser (AppUserIF user) {

		this.user = user;
	}
	/**
	 * notifies the commiter about the error condition.
	 */
	public void raiseError() {

		errorFlag = true;
	}

	/**
	 * Retreives the record id created after the record was saved to the database. This method common operations on every handler that
	 * intends to store data and should be overriden in the handler extensions.
	 *
	 * @return record id
	 */
	protected String getRecordID(SQLGenerator gen) throws SQLException {

		return null;
	}

	/** Override this method to perform some processing at the beginning of the document */
	protected void docStart(){}

	/** Override this method to perform  at the end of the document */

	protected void docEnd(){}

	/**
	 * This method works on record level, every time the end of a record is reached. When the default implementation of this method is
	 * called, the fields are preset in the SQLGenerator object and the current operation is stored in the state field. If there is a
	 * need for the current operation value to be changed the state field value in the SQLGenerator object must be directly altered.
	 *
	 * @param gen -
	 *            SQLGenerator object associated with this document. Contains the fields and their values bound to a particular record.
	 *            It allows programatic alteration of the record state - which is equivalent to directly passing the operation code
	 *            when using tags. It also allows easy generation of the derivative field values during processing if they were not
	 *            given in the tags.
	 * @param context - An extra information provided by extended class to enhance default processing
	 * @return true if no error was raised during processing
	 */

	protected boolean sqlReady(SQLGenerator gen, String context) {

		defaultProcessing(gen, null);

		return (!getError());
	}

	/**
	 * closes open connections
	 */

	protected void finalize() throws Throwable {

		cleanup();
	}

	/**
	 * Handles the error processing. It rolls back and cleans up the open connection and throws the error as a GeneralException.
	 */
	protected final void genError(Throwable t, String msg) {

		raiseError();
		cleanup();
		throw new GeneralException(t, msg);
	}

	/** returns the current error state */

	protected final boolean getError() {

		return errorFlag;
	}

	/** checks if a record with given primary key value or given expression exists  */

	protected final boolean recordExist (SQLGenerator gen, String constraint) {

		String pkField, pkValue;
		boolean bExists = false;
		Statement stmt = null;

		if (constraint == null) {
			pkField = gen.getPKField ();

			if (pkField == null)
				genError(null, "Primary key field is not defined");

			pkValue = gen.getFieldValue(pkField);

			if (pkValue == null)
				genError(null, "Value for primary key field "+pkField+ " could not be found");
				pkConstraint = pkField + "=?";
				pkParam = pkValue;
		}

		else {
			pkConstraint = constraint;
			pkParam = null;
		}

		try {
			PreparedStatement ps = conn.prepareStatement ("SELECT COUNT(*) FROM " + gen.getTableName() +  " WHERE " + pkConstraint);
			stmt = ps;
			if (pkParam != null)
				ps.setString(1, pkParam);

			ResultSet rs = ps.executeQuery ();
			rs.next ();

			// strange algorith for setting bExist (but understandable)
			if (rs.getInt(1) > 0)
				bExists = true;

		}

		catch (SQLException sqle) {

			genError(sqle, "SAXDbStore.sqlReady: database operation failed");
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException sqle) {
				Logger.log ("recordExist(): failed to close statement", sqle);
			}
		}

		return (bExists);
	}

	/**
	 * Default processing of the db operations. Logs exceptions and error messages to the error node.
	 * returns the operation code (state of the record) that was executed.
	 */
	protected final int defaultProcessing(SQLGenerator gen, String constraint) {

		String sqlStmt = "";
		Statement stmt = null;
		int op = gen.getState();
		boolean bUpdate = false;

		if (op == MODIFY_RECORD || op == DELETE_RECORD) {

			bUpdate = recordExist(gen, constraint);
		}

		if (bUpdate) {

			if (op == DELETE_RECORD)
				sqlStmt = gen.deleteStatement() + " WHERE " + pkConstraint;

			else
				sqlStmt = gen.updateStatement() + " WHERE " + pkConstraint;
		}

		else {

			if (op == DELETE_RECORD)
				return NULL_OPERATION;

			sqlStmt = gen.insertStatement();
			op = INSERT_RECORD;
		}

		try {

			boolean bBound = bUpdate && pkParam != null;
			PreparedStatement ps = null;

			if (bBound) {
				ps = conn.prepareStatement(sqlStmt);
				ps.setString(1, pkParam);
				stmt = ps;
			}
			else
				stmt = conn.createStatement();

			if (Logger.enable(5))
				Logger.log ("DB operation: " + sqlStmt);
			if (bBound)
				ps.execute();
			else
				stmt.execute(sqlStmt);

			gen.setState(op);

			// retrieve record id
			recordID = getRecordID(gen);
		}

		catch (SQLException sqle) {

			addErrorInfo(sqle, sqlStmt);
		}

		finally {
			try {
					if (stmt != null)
						stmt.close();
				}
				catch (SQLException sqle) {
					Logger.log ("defaultProcessing(): failed to close statement " + sqlStmt, sqle);
				}
		}

		return op;
	}
	/**
	 * Executes free form sql statement.
	 *
	 * @param sqlStmt -
	 *            free form sql update statement (insert, update, delete)
	 */
	protected final void updateDB(String sqlStmt) {

		Statement stmt = null;

		try {
			stmt = conn.createStatement();
			if (Logger.enable (5))
				Logger.log ("SaveHandler: " + sqlStmt);
			stmt.execute(sqlStmt);
		}
		catch (SQLException sqle) {

			addErrorInfo(sqle, sqlStmt);
		}
		finally {
			try {
					if (stmt != null)
						stmt.close();
				}
				catch (SQLException sqle) {
					Logger.log ("SaveHandler.updateDB", sqle);
				}
		}
	}

	protected final void addErrorInfo(SQLException sqle, String sqlStmt) {

		Element n = se.setNode(null, "Error", XDBApplication.getMsg(ErrorStrings.DB_ERROR) );
		n.setAttribute("Reason", dbAnalyzer.getErrorInfo(sqle));

		Element n1 = se.setNode(n, "Data", sqlStmt);

		if (ctxID != null && ctxID.length() > 0)
			n1.setAttribute ("id", ctxID);
		raiseError();
	}

	protected final void addErrorInfo(String sMsg) {

		Element  nRoot = se.setNode (null, "Error", XDBApplication.getMsg(ErrorStrings.DB_ERROR));
		nRoot.setAttribute ("Reason", sMsg);

		if (ctxID != null && ctxID.length() > 0) {
			Element n = se.setNode (nRoot, "Data", "");
			n.setAttribute ("id", ctxID);
		}

		raiseError();
	}

	/**
	 * sets system connection pool and vendor specific database support class.
	 */

	public SaveHandler () {

		dbPool = XDBApplication.getDBPool();
		dbAnalyzer = XDBApplication.getDBVendor();
	}

	public SaveHandler (DBPoolIF dbPool, DBVendorIF dbAnalyzer) {

		this.dbPool = dbPool;
		this.dbAnalyzer = dbAnalyzer;
	}

	/**
	 * opens appropriate database connection and sets the commit level. Refreshes the values if the SaveHandler is reused. Must be
	 * called at the beginning of document starts parsing handler method.
	 */

	void initialize() {

		se = new XSQLException();

		if (Logger.enable (5))
			Logger.log ("Storing data as '"+ (user == null?"default user":user.toString()) + "'");

		if (user != null)
			conn = user.getConnection(); // this connection is gotten from user pool
		else
			conn = dbPool.getConnection();


		try {
			if (setCommitLevel() == AUTO_COMMIT) {
				if (!conn.getAutoCommit())
						conn.setAutoCommit(true);
			}
			else {
				if (conn.getAutoCommit())
					conn.setAutoCommit(false);
			}
		}
		catch (SQLException sqle) {}

		errorFlag = false;
	}

	/**
	 * closes the open connections to the database and set them to null
	 */
	void cleanup() {

		commit (setCommitLevel());

		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
		catch (SQLException sqle) {

			Logger.log ("Failed to close connection", sqle);
		}
	}

	/**
	 * Commits or rollbacks the database transaction depending on error flag state.
	 */
	void commit (int level) {

		if (level == AUTO_COMMIT || conn == null)
			return;

		if (level == setCommitLevel()) {
			if (errorFlag) {

				try {

					if (Logger.enable (5))
						Logger.log ("SaveHandler.rollback(); level = " + level);
					conn.rollback();
				}
				catch (SQLException sqle) {

					// the connection is given up, so the cleanup of genError does not roll back again
					try {
						conn.close();
					}
					catch (SQLException sqle2) {}
					conn = null;
					genError(sqle, "Database rollback failed!");
				}
			}

			else {
				try {

					if (Logger.enable (5))
						Logger.log ("SaveHandler.commit(); level = " + level);
					conn.commit();
				}
				catch (SQLException sqle) {
					genError(sqle, "Database commit failed!");
				}

			}

			errorFlag = false;
		}
	}

	/**
	 * sets the processing context retrieved from the  name attribute in the tag. If the name attribute is not given in the tag,
	 * the contexts of the first parent tag with name attribute is retrieved. It is up to the actual SaveHandler implementation to use
	 * it to track errors.
	 */
	void setContext (String context) {

		ctxID = context;
	}
}
