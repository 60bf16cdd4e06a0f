package com.adventnet.j2ee.deployment.service.internal;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 *A dataobject class for maintaining the eear file urls and 
 *their corressponding descriptor files.
*/

public class DeployableObject
implements Comparable
{

	/**
	 * Ordering uses only this count, so sorting puts objects with fewer dependents first.
	 */
	public int numberOfDependents;
	//eear or war file name
	private URL eearURL;
	private File eearFile;
	//eear or web xml descriptor
	private Element root;

	public Dependable dependable;

	private Logger logger = Logger.getLogger(getClass().toString());

	public Dependable getDependable()
	{
		return dependable;
	}
	public void setDependable(Dependable d)
	{
		dependable = d;
	}
	public DeployableObject(File eearfile,Element root)
	throws Exception
	{
		this.eearFile = eearfile;

		// The URL is fixed from the file at construction and not kept in step with it later.
		this.eearURL= eearfile.toURL();
		this.root = root;
	}
	/**
	 * Throws ClassCastException for an object of another type.
	 */
	public int compareTo(Object o)
	{
		DeployableObject dobj = (DeployableObject)o;

		if(numberOfDependents > dobj.numberOfDependents)
			return 1;
		else if(numberOfDependents < dobj.numberOfDependents)
			return -1;
		else
			return 0;
	}

	/**
	 * Two objects are equal when they stand for the same archive file.
	 */
	public boolean equals(Object o)
	{
		if(!(o instanceof DeployableObject))
			return false;
		DeployableObject dobj = (DeployableObject)o;

		if(dobj.eearFile.equals(eearFile))
			return true;
		else return false;
	}
	public int hashCode()
	{
		return eearFile.hashCode();
	}
	public String toString()
	{
		return "DeployableObject:"+eearURL+" No of Dependents:"+numberOfDependents+"\n";
	}
	public URL getURL()
	{
		return eearURL;
	}
	public File getFile()
	{
		return eearFile;
	}
	public Element getElement()
	{
		return root;
	}    
}
