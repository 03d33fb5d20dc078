package com.cytelix.xmlserver.xrs;

import com.cytelix.util.Util;
import com.cytelix.xmlserver.DOMDocumentIF;
import com.cytelix.xmlserver.FormHandlerIF;
import com.cytelix.xmlserver.GeneralException;
import com.cytelix.xmlserver.Logger;
import com.cytelix.xmlserver.XMLFactoryIF;
import com.cytelix.xmlserver.XSQLException;
import com.cytelix.xmlserver.oracle.OracleXMLFactory;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Class updates DOM document returned by XRSProcessor using XRS specific
 * strategies. The class can be used in processing flow of XSQLPage by specifying xrs-form
 * processor name in the XSQL page. Processor factory needs to override the getFormHandler
 * method to return an instance of FormHandlerIF interface implemented by this class.
 */

public class XRSForm implements FormHandlerIF, XRSTags
{
    ////////////////////////////////////////////////////////////////////////////////////////
    //                     Class Constants and Fields
    ////////////////////////////////////////////////////////////////////////////////////////

           // used in constructing XPath expressions
    private static final String NAME_EXPR = "[@Name='";
           // the name of rows tag
    private static final String BRANCH_TAG = "/Row";
           // absolute path to the rowset node
    private static final String ROWSET_XPATH = "/XmlData/RowSet";
           // name of attribute marking state of DOM node
    private static final String MARKED_ATTR = "marked";
           // levels of creating data elements in XML tree
    private static final int SET_LEVEL = 0;
    private static final int ROW_LEVEL = 1;
    private static final int TABLE_LEVEL = 2;
    private static final int FIELD_LEVEL = 3;

    ////////////////////////////////////////////////////////////////////////////////////////
    //           Instances of this class are allowed to hold state and it contains the below
    //           fields to conveniently pass them between several methods
    ////////////////////////////////////////////////////////////////////////////////////////

       // DOM tree Handler instance
    private DOMDocumentIF xmlDoc;
       // updated document need to be cleaned from unmarked nodes if
       // true
    private boolean clean = false;

    ////////////////////////////////////////////////////////////////////////////////////////
    //           Helper class simulates an array of new and preexisting nodes
    //           this is the imitation of NodeList provided by DOM API with the difference
    //           that it can be extended by adding nodes to it
    ////////////////////////////////////////////////////////////////////////////////////////

    class _NodeList implements NodeList
    {
         // imitates a dynamically extendable array of nodes
        private Vector nodes = new Vector();

         // Constructor copies existing nodes to internal array data buffer
        _NodeList(NodeList oldNodes) {
            if (oldNodes != null) {
                int len = oldNodes.getLength();
                for (int i = 0; i < len; ++i) {
		    nodes.add(oldNodes.item(i));
                }
            }
        }

        /**
         * Adds a new node to internal array
         * @param node node to add to internal array
         * @return the added node
         */
	Node add(Node node) {
	    nodes.add(node);
	    return node;
        }

        /**
         * Implements contract method
         */
        @Override
	public int getLength() { return nodes.size(); }

        /**
         * Implements contract method. Returns null if index >= number of nodes
         */
        @Override
	public Node item(int index) {
	    Node node = null;
	    try { node = (Node) nodes.elementAt(index);
	    } catch (ArrayIndexOutOfBoundsException ex) {
	    }
	    return node;
        }

    }	// _NodeList

    ///////////////////////////////////////////////////////////////////////////////////////
    //                           Form Handler Contract methods
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Implements contract method. Adds some internal attributes (name, xpath) to all 
     * data tags in the document.
     * Also uses debugging option to display XML URL of the origin of DOM Document processed
     */
    @Override
    public DOMDocumentIF illustrateDOM(DOMDocumentIF dom, final String xmlQueryString, 
		                       final boolean traverse)
    {
	xmlDoc = dom;
	
	Element root = xmlDoc.getDocumentElement();

	String xPath = "";
	if (traverse) traverseChildren(root, xPath);

	Element xmlURLElem = xmlDoc.createElement("xml-query-string");
	if (xmlQueryString != null) {
	    CDATASection cdata = xmlDoc.createCDATASection(xmlQueryString);
	    xmlURLElem.appendChild(cdata);
	}

	root.appendChild(xmlURLElem);

	return xmlDoc;
    }	// illustrateDOM

    /**
     * Implements a single managed/materialized contract method.
     * Updates Data nodes according to values of request parameters:
     * 1. Some existing data nodes can be deleted
     * 2. New data nodes may be created on the fly
     * 3. Existing data nodes are given new values
     */
    @Override
    public DOMDocumentIF updateDOM(DOMDocumentIF dom, HttpServletRequest request)
                                                                   throws XSQLException
    {
	xmlDoc = dom;

	  // xml-query-string parameter is passed only for debugging purpose.
	  // We use it to suppress optimized DOM creation and updating of the
	  // DOM document.
	String query = request.getParameter("xml-query-string");
	clean = !Util.nullString(query);

	String mode = request.getParameter("dom-update-mode");
	if ((mode == null) || !mode.equals("deleted")) {
	    Enumeration e = request.getParameterNames();
	
	    while (e.hasMoreElements()) {
	          // only parameters named by an absolute XPath are processed
		String xPath = (String) e.nextElement();
		if (xPath.charAt(0) != '/') continue;
		String[] values = request.getParameterValues(xPath);
		processParameter(xPath, values);
	    }
	}

	if (mode != null) {
	    String attrName = null;

	    if (mode.equals("A")) {
		attrName = "inserted";
	    } else if (mode.equals("D")) {
		attrName = "deleted";
	    }
	    if (attrName != null) {
		NodeList rowSet = xmlDoc.selectNodes(ROWSET_XPATH);
		int numNodes = rowSet != null ? rowSet.getLength() : 0;
		for (int i = 0; i < numNodes; ++i) {
		    ((Element) rowSet.item(i)).setAttribute(attrName, "1");
		}
	    }
	}

	if (clean) cleanDOM(xmlDoc.getDocumentElement());
	
	return xmlDoc;
    }	// updateDOM(DOMDocumentIF dom, HttpServletRequest request)

    ////////////////////////////////////////////////////////////////////////////////////
    //                             Helper methods
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Adds Name and XPath attributes to all tags in the document
     * @param elem current tag
     * @param xPath current tag's parent XPath expression
     */
    private void traverseChildren(Element elem, final String xPath)
    {
	StringBuffer pathBuf = new StringBuffer(xPath);

	pathBuf.append('/').append(elem.getTagName());
	String nameAttr = elem.getAttribute("Name");
	if (!Util.nullString(nameAttr)) {
	    pathBuf.append(NAME_EXPR).append(nameAttr).append("']");
	}
	String newPath = pathBuf.toString();
	elem.setAttribute("XPath", newPath);

	if (elem.hasChildNodes()) {
	    NodeList children = elem.getChildNodes();
	    for (int i = 0; i < children.getLength(); ++i) {
		Node child = children.item(i);
		if (child.getNodeType() == Node.ELEMENT_NODE) {
		    traverseChildren((Element) child, newPath);
		}
	    }
	}
    }	// traverseChildren(Element elem, String xPath)

    /**
     * Updates XML tree with data passed in HTTP query string
     */
    private void processParameter(String xPath, String[] values)
                                                           throws XSQLException
    {
	NodeList toUpdate = xmlDoc.selectNodes(xPath);
	int numNodes = toUpdate != null ? toUpdate.getLength() : 0;
	int numValues = values.length;
	NodeList nodes;
	if (numNodes == numValues) {
	    nodes = toUpdate;
	} else if (numNodes < numValues) {
	    nodes = createNodes(xPath, numValues, toUpdate);
	} else {
	    nodes = removeNodes(xPath, numValues, toUpdate);
	}
	
	for (int i = 0; i < numValues; ++i) {
	    Node node = nodes.item(i);
	    if (clean) markSubTree(node);

	    if (Logger.enable(5)) {
		Logger.log("Storing a new value '" + values[i] + "' with context " +
			   xPath);
	    }

	    String newStr = values[i].trim();
	    CDATASection newValue = xmlDoc.createCDATASection(newStr);
	    Text oldValue = null;
	    
	    if (node.hasChildNodes()) {
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); ++j) {
		    Node child = children.item(j);
		    int nodeType = child.getNodeType();
		    
		    if ((nodeType == Node.TEXT_NODE) || (nodeType == Node.CDATA_SECTION_NODE)) {
			oldValue = (Text) child;
			break;
		    }
		}
	    }
	    
	    if (Logger.enable(5)) {
		if (oldValue != null) {
		    Logger.log("Replacing value for node " + node.toString() +
			       " with value " + newValue);
		} else {
		    Logger.log("Adding a value " + newValue + " for node " +
			       node.toString());
		}
	    }

	    if (oldValue == null) node.appendChild(newValue);
	    else node.replaceChild(newValue, oldValue);
	}
    }	// processParameter

    /**
     * A xPath denotes an existing nod[s], but less than number of provided values. 
     * Need to add some new nodes that will preserve semantics of preexisting ones
     * A valid XPath expr. should satisfy following:
     * - Root of provided xPath must evaluate a valid node
     * - At least 3 occurences of '/' in the expr. are required
     *
     * The next rule is derived form semantic uniqueness of rows. Two rows with 
     * identical field values but given from different nodes are not expected
     * to be meaningful by business use.
     * We use this rule to analyze rowset level of xPath by searching node in XTree
     * for prefix up/down in hieraarchy: If there are N values and search for 
     * xpath up to next rowset node gives also N nodes then we create new R/N/V nodes.
     * If search for xpath up to next table node gives also N nodes then we create 
     * many R nodes to be inserted in rowset and put one N node into each of the R nodes.
     *
     * The else case below will result in re-creation of every thing!
     * Existing values will be lost! (Pfuuuh!)
     */
    private NodeList createNodes(final String xPath, int numValues, NodeList oldNodes)
    {
	_NodeList nodes = new _NodeList(oldNodes);
	int numCreate = numValues - nodes.getLength();

	if (Logger.enable(5)) {
	    Logger.log("Existing " + nodes.getLength() + " nodes for " + numValues +
		       " values. Creating " + numCreate + " new nodes for '" + xPath + "'");
	}
	
	NodeList testNodes = null;
	Node parent = null;
	String fullPath;
	String pref;
	
	int splitPos = splitPos(xPath, SET_LEVEL);
	fullPath = prefix(xPath, splitPos);
	int pos = splitPos;
	for (pref = fullPath; (pref != null) && (pref.length() > 0);) {
	    testNodes = xmlDoc.selectNodes(pref);
	    if ((testNodes == null) || (testNodes.getLength() <= 0)) {
		pos = splitPos(pref, ROW_LEVEL);
		if (pos == -1) {
		    pos = "XmlData".length() + 1;
		}
		pref = prefix(pref, pos);
	    } else {
		parent = testNodes.item(0);
		      // extensions data over existing rowsets is not expected
		splitPos = pos;     
		int rowPos = xPath.indexOf(BRANCH_TAG, pos + 1);
		if (rowPos != -1) {
		    parent = createNode(parent, xPath.substring(pos, rowPos));
		    splitPos = rowPos;
		}
		break;
	    }
	}

	if ((pref == null) || (pref.length() <= 0)) parent = createNode(null, fullPath);

	NodeList parents = null;
	int level;
	
	  // try to analyze if need to create each time a row or each time a table
	pos = splitPos(xPath, ROW_LEVEL);
	NodeList rowNodes = xmlDoc.selectNodes(prefix(xPath, pos));
	if ((rowNodes != null) && (rowNodes.getLength() == numValues)) {
	    splitPos = pos;
	    pos = splitPos(xPath, TABLE_LEVEL);
	    NodeList tableNodes = xmlDoc.selectNodes(prefix(xPath, pos));
	    if ((tableNodes != null) && (tableNodes.getLength() == numValues)) {
		splitPos = pos;
		level = FIELD_LEVEL;
		parents = tableNodes;
	    } else {
		level = TABLE_LEVEL;
		parents = rowNodes;
	    }
	} else {
	    level = ROW_LEVEL;
	}

	for (int i = numValues - numCreate; i < numValues; ++i) {
	    Node newNode = createNode(level == ROW_LEVEL ? parent : parents.item(i),
	                              suffix(xPath, splitPos));
	    nodes.add(newNode);
	}
	return nodes;
    }	// createNodes(final String xPath, int numValues, NodeList oldNodes)

    /**
     * A xPath denotes more existing nod[s] than provided values. 
     * Need just to throw away last nodes and keep those with smaller number
     * Following assumptions are made:
     * - the expr in fact denotes valid table/column
     * - !!! we assume that len of rows is always same within the rowset !!!
     *   This relative broad assumption provides an advantage in speed of the 
     *   method
     * - At least 3 occurences of '/' in the expr. are required
     */
    private NodeList removeNodes(final String xPath, int numValues, NodeList oldNodes)
    {
	_NodeList nodes = new _NodeList(null);
	int splitPos = splitPos(xPath, ROW_LEVEL);
	  // may contain more nodes than values. The numValues nodes
	  // with smaller number are taken and kept
	int numNodes = oldNodes.getLength();
	NodeList rows = xmlDoc.selectNodes(prefix(xPath, splitPos));
	Node parent = rows.item(0).getParentNode();

	if (Logger.enable(5)) {
	    Logger.log("Existing " + numNodes + " nodes for " + numValues +
		       " values. Deleting " + (numNodes - numValues) + " nodes from '" +
		       xPath + "'");
	}
	
	int i;
	for (i = 0; i < numValues; ++i) {
	    nodes.add(oldNodes.item(i));
	}
	  // the rows that are not needed can be deleted freely
	for (; i < numNodes; ++i) {
	    parent.removeChild(rows.item(i));
	}
	return nodes;
    }	// removeNodes(final String xPath, int numValues, NodeList oldNodes)

    /**
     * A method for recursively adding necessary nodes to XML so that required
     * XPath holds
     * @param parent new node will be appended to this parent
     * @param xPath XPath expr. describing target node with wrt parent
     * @return newly created/added node
     */
    private Node createNode(Node parent, String xPath)
    {
	if (xPath.charAt(0) == '/') xPath = xPath.substring(1);
	
	int pos = xPath.indexOf('/');
	String nodeExpr = pos == -1 ? xPath : xPath.substring(0, pos);
	String attrValue = null;
	int attrPos = nodeExpr.indexOf(NAME_EXPR);

	String nodeName;
	if (attrPos != -1) {
	    attrValue = nodeExpr.substring(attrPos + NAME_EXPR.length(), nodeExpr.length() - 2);
	    nodeName = nodeExpr.substring(0, attrPos);
	} else {
	    nodeName = nodeExpr;
	}
	Element node = xmlDoc.createElement(nodeName);

	if (Logger.enable(5)) {
	    Logger.log("Append child node " + node.getTagName() + " to " + parent);
	}
	
	if (parent != null) {
	    parent.appendChild(node);
	} else {
	    xmlDoc.appendChild(node);
	}

	if (attrValue != null) node.setAttribute("Name", attrValue);

	if (pos == -1) return node;

	return createNode(node, xPath.substring(pos + 1));
    }	// createNode(Node parent, String xPath)
    
    /**
     * Current implementation simply looks for last occurence of branch XPath expr.
     * Search is started with the end of expression, thus it is assumed that the 
     * table/column name contains branch expression only as last suffix
     * @param xPath the whole XPath expr.
     * @param level determines preferred length of xPath suffix
     * @return position in xPath where a new node should be appended to existing
     * tree, note that returned value is position of '/' character preceding the node
     * expr. at this position in xPath
     */
    private int splitPos(String xPath, int level)
    {
	int branchPos = xPath.lastIndexOf(BRANCH_TAG);
	int pos = -1;

	switch (level) {
	  case ROW_LEVEL:
	    pos = xPath.indexOf('/', branchPos + 1);
	    break;
	  case TABLE_LEVEL:
	    pos = xPath.indexOf('/', branchPos + 1);
	    if (pos != -1) {
		pos = xPath.indexOf('/', pos + 1);
	    }
	    break;
	  case SET_LEVEL:
	    pos = branchPos;
	  default:
	}

	return pos;
    }	// splitPos(String xPath, int level)

    /**
     * Iteratively modifies node attribute setting it equal 1. Cascade 
     * iteration done until the first parent node with already marked
     * attribute is found
     */
    private void markSubTree(Node node)
    {
	if (node.getNodeType() == Node.ELEMENT_NODE) {
	    Element elem = (Element) node;
	    String marked = elem.getAttribute(MARKED_ATTR);

	    if (!Util.nullString(marked)) return;
	    elem.setAttribute(MARKED_ATTR, "1");
	}
	Node parent = node.getParentNode();
	if (parent != null) markSubTree(parent);
    }	// markSubTree(Node node)

    /**
     * Cleans DOM document from unmarked nodes.
     */
    private void cleanDOM(Element elem)
    {
	if (elem.hasChildNodes()) {
	    String marked = elem.getAttribute(MARKED_ATTR);
	    boolean bMarked = !Util.nullString(marked);
	    NodeList children = elem.getChildNodes();
	    for (int i = 0; i < children.getLength(); ++i) {
		Node child = children.item(i);
		if (child.getNodeType() == Node.ELEMENT_NODE) {
		    if (bMarked) cleanDOM((Element) child);
		    else {
			if (Logger.enable(5)) {
			    Logger.log("Removing child node" + ((Element) child).getTagName());
			}
			elem.removeChild(child);
			  // the child list is live, so stay at the same index
			--i;
		    }
		}
	    }
	}
    }	// cleanDOM(Element elem)

    private void alert(int pos, String xPath) {
	if (pos == -1) {
	    throw new GeneralException(null, "Invalid XPath expression " + xPath);
	}
    }	// alert
    
    private String prefix(String s, int pos) {
	return pos != -1 ? s.substring(0, pos) : null;
    }
    private String suffix(String s, int pos) {
	return pos != -1 ? s.substring(pos + 1) : s;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //                         --------------- TEST FACILITY --------------
    ///////////////////////////////////////////////////////////////////////////////////////
    
    public static void main(String[] args)
    {
	XMLFactoryIF factory = new OracleXMLFactory();
	DOMDocumentIF dom = factory.createDocument();
	PrintWriter writer = new PrintWriter(System.out);

	XRSForm form = new XRSForm();
	try {
	    form.xmlDoc = dom;
	    form.processParameter("/XmlData/RowSet[@Name='NatExt']/Row/T_NATIONAL_EXT/FK_COUNTRY_ID", new String[] {"182"});
	    form.processParameter("/XmlData/RowSet[@Name='Reporting']/Row/T_SOURCE/PK_SOURCE_ID", new String[] {"3", "2"});
	    dom.print(writer);
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	}
	
	System.exit(0);
    }
}
