/*
 * Routes SAX 1.0 document handler events to a shared SaveHandler. saverInitialize starts the saver
 * and marks the document start. saverCleanup marks the document end and then cleans up. The other
 * helpers pass SQL generators, contexts and commit levels straight to the saver.
 */
package com.cytelix.xmlserver;

import com.cytelix.util.SQLGenerator;

import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Base class that holds common operations for all SaxAdapter classes 
 * (classes which redefinish methods of SAX 1.0 DocumentHandler interface). 
 */
public abstract class SaveAdapterAC extends HandlerBase 
{
    // operations
    protected final void saxError(String tagName, boolean start) throws 
    SAXException {
        String errMsg = start ? 
                "Start element <" : 
                "End element </";
        // The saver is marked as failed and cleaned up before the exception is thrown, so the
        // caller gets the exception only after the saver's document has ended.
        saver.raiseError();
        saverCleanup();
        
        errMsg += tagName + "> is in wrong context";			
        throw new SAXException(errMsg);
    }
	
    protected void saverInitialize() {
        saver.initialize();
        saver.docStart();
    }
	
    protected void saverCleanup() {
        saver.docEnd();
        saver.cleanup();
    }
	
    protected boolean saverSQLReady(SQLGenerator gen, String context) {
        return saver.sqlReady(gen, context);
    }
	
    protected void saverCommit(int commitLvl) {
        saver.commit(commitLvl);
    }
    
    protected void saverSetContext(String context) {
        saver.setContext(context);
    }
 
    protected SaveAdapterAC(SaveHandler saver) {
        this.saver = saver;
    }

    // attributes
    protected SaveHandler saver;
}
