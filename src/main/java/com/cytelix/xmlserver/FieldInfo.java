package com.cytelix.xmlserver;

/**
 * Field information.
 */
public class FieldInfo {

  // table name qualifying this field
  private String tblName;
  // name of this field (table name excluded)
  private String fldName;
  // If non-trivial, value is passed to DB vendor
  // and used literally in construction of SQL stmts.
  // Used as an alternative of table and field names.
  private String fldExpr;

  public FieldInfo(String fldInfo, String tblInfo) {
    // Splits at the first dot: "emp.name" gives table "emp" and field "name", while "a.b.c" gives
    // "a" and "b.c". A dotted name ignores tblInfo.
    int pos = fldInfo.indexOf('.');
    if (pos < 0) {
      if (tblInfo == null)
        throw new GeneralException(null, "Composite field name expected");
      tblName = tblInfo;
      fldName = fldInfo;
    }
    else {
      tblName = fldInfo.substring(0, pos);
      fldName = fldInfo.substring(pos + 1);
    }
    fldExpr = null;
  }

  public void setFieldExpr(String fldExpr) {
    this.fldExpr = fldExpr;
  }

  public String getFieldName() {
    return fldName;
  }

  public String getTableName() {
    return tblName;
  }

  public String toString() {
    String ret;
    // A set expression takes precedence over the table-qualified name.
    if (fldExpr != null) {  // script's expression
      ret = fldExpr;
    }
    else {  // table-qualified field name
      ret = tblName + "." + fldName;
    }
    return ret;
  }
}
