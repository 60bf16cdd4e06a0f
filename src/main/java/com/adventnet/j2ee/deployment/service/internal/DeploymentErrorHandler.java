/*
 * Reports SAX parse problems in deployment descriptors. Errors and fatal errors are logged with
 * system id, line and column, then rethrown as a SAXException that ends the parse, while warnings
 * are only logged. A missing system id is shown as SystemId Unknown.
 */
package com.adventnet.j2ee.deployment.service.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This is the Error handler for parsing the XML deployment
 * files.
 *<p>
 */


public class DeploymentErrorHandler implements ErrorHandler{

	private Logger log = Logger.getLogger(getClass().getName());

		/**
		 * This handles the error.
		 */
         public void error(SAXParseException exception) throws SAXException{

		 String id = exception.getSystemId() == null?"SystemId Unknown":exception.getSystemId();

		 String message = id+"; Line "+exception.getLineNumber()+"; Column "+exception.getColumnNumber()+"; ";

		 log.severe(message);
		 
		throw new SAXException(message+System.getProperty("line.separator")+exception.getMessage());

	  }

		/**
		 * This handles the fatal errors.
		 */
          public void fatalError(SAXParseException exception) throws SAXException{

		 String id = exception.getSystemId() == null?"SystemId Unknown":exception.getSystemId();

		 String message = id+"; Line "+exception.getLineNumber()+"; Column "+exception.getColumnNumber()+"; ";

		 log.severe(message);
		 
		// Same report as error, so recoverable and fatal problems both stop parsing.
		throw new SAXException(message+System.getProperty("line.separator")+exception.getMessage());


	}

		/**
		 * This logs only the warnings.
		 */
         public void warning(SAXParseException exception) throws SAXException{

		 String id = exception.getSystemId() == null?"SystemId Unknown":exception.getSystemId();

         // Warnings return normally, so parsing goes on.
         log.log(Level.WARNING,"{0}; Line {1}; Column {2}; ",new Object[]{id,new Integer(exception.getLineNumber()),new Integer(exception.getColumnNumber())});

         log.log(Level.WARNING,"Parser warning: {0}",exception.getMessage());

	  }

}
