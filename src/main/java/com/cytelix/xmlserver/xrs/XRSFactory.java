package com.cytelix.xmlserver.xrs;

import com.cytelix.xmlserver.FormHandlerIF;
import com.cytelix.xmlserver.ProcessorFactoryIF;
import com.cytelix.xmlserver.XSQLProcessorIF;

/**
 * Implementation of ProcessorFactoryIF interface
 *
 */

public class XRSFactory implements ProcessorFactoryIF
{
	
    /**
     * Implements contract method. Passed processor name is ignored
     */
    public XSQLProcessorIF getProcessor(String processorName) {
	return new XRSProcessor();
    }

    /**
     * Implements contract method. Passed processor name is ignored
     */
    public FormHandlerIF getFormHandler(String processorName) {
	return new XRSForm();
    }

}
