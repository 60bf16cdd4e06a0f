package com.adventnet.j2ee.deployment.service.internal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *This class helps in resolving the dtd related 
 *entities of the deployment descriptors from the classpath.
 *<p>
 */

public class DeploymentEntityResolver implements EntityResolver{

	private Properties dtdMappings = new Properties();

	public DeploymentEntityResolver(){

		// Only these two public identifiers map to classpath DTDs.
		dtdMappings.setProperty("-//AdventNet , Inc.//DTD AdventNet Application 1.0//EN","dtd/adventnet-application.dtd");
		dtdMappings.setProperty("-//AdventNet , Inc.//DTD Module 1.0//EN","dtd/module.dtd");

	}
	/**
	 * Retuns the InputSource for the required entity
	 *
	 */
	public InputSource resolveEntity(String publicId, String systemId)
                                throws SAXException, IOException{
		
		// An absent or unmapped public identifier gives null, so the parser falls back to the
		// system identifier.
		if(publicId == null || dtdMappings.get(publicId) == null){
			return null;
		}
		InputStream stream = getClass().getClassLoader().getResourceAsStream((String)dtdMappings.get(publicId));


		BufferedInputStream bis = new BufferedInputStream(stream);	

		InputSource inputSource = new InputSource(bis);

	return inputSource;

	}

}
