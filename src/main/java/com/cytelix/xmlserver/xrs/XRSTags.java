/*
 * Element and attribute names for result-set XML, including row state markers (modified, inserted,
 * deleted), the skeleton flag and the PKField attribute.
 */
package com.cytelix.xmlserver.xrs;

public interface XRSTags {
    String XMLDATA_TAG = "XmlData";
    String ROWSET_TAG = "RowSet";
    String ROW_TAG = "Row";
    String SUBSET_TAG = "SubSet";
    String ROWSET_NAME_ATTR = "Name";
    String ROWSET_SKEL_ATTR = "skeleton";
    String TABLE_PKFIELD_ATTR = "PKField";
    String ID_ATTR = "id";
    String MODIFIED_ATTR = "modified";
    String INSERTED_ATTR = "inserted";
    String DELETED_ATTR = "deleted";
}
