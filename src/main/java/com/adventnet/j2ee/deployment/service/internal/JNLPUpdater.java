/*
 * Rewrites the client Java Web Start descriptor, Client.jnlp in the jnlp.war deploy directory, so
 * its jar list, launch arguments and JNDI port property match the running server. updateJNLPFiles,
 * populateHostDetails and populateJndiPort all follow the same order. readJNLP parses the file
 * into the shared root and doc fields and clears the modified flag, helpers edit that DOM and set
 * modified when they change it, and writeJNLP writes it back only if modified is set. Jar entries
 * come either from client modules, whose jar lists are looked up in DeploymentObjectsHolder, or
 * from the jar and zip files in the jnlp and common-libraries web archives.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.system.ResourceCheck;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JNLPUpdater {
    
    private Logger log = Logger.getLogger(getClass().getName());

    private String jbossServerHomeDir = System.getProperty("jboss.server.home.dir");
    private File warDir = new File(jbossServerHomeDir,"deploy/jnlp.war");
    private File commonLibDir = new File(jbossServerHomeDir,"deploy/common-libraries.war");
    private File clientFile = new File(warDir,"Client.jnlp");
    private File feFile = new File(warDir,"FE.jnlp");
    private File mediationFile = new File(warDir,"Mediation.jnlp");
    
    /**
     * Set by any helper that changes the DOM and reset by readJNLP; writeJNLP skips the disk write
     * while it is false, so an unchanged file is left as it is.
     */
    private boolean modified = false;
    
    /**
     * Parsed descriptor shared by readJNLP, the editing helpers and writeJNLP; the helpers
     * dereference it, so readJNLP must run first.
     */
    private Document doc;
    private Element root;
   
    public JNLPUpdater() {
    }
    
    /**
     * Adds or removes the jars of the client modules in modulesAndInstances; a missing Client.jnlp
     * is logged and returns quietly, while a parse failure propagates to the caller.
     */
    public void updateJNLPFiles(DataObject modulesAndInstances, boolean add) throws Exception {
        if(!clientFile.exists()){
            log.severe("Client jnlp file does not exists");
            return;
        }
        readJNLP(clientFile);
        updateXML(modulesAndInstances,add);
        writeJNLP(clientFile);
    }
   
    
    private void updateXML(DataObject modulesAndInstances, boolean add) throws Exception {   
        
        // Module and ModuleInstance rows are paired by position, so the nth module is taken with
        // the nth instance, and the loop ends when either list runs out.
        Iterator modulesIterator = modulesAndInstances.getRows("Module");
        Iterator moduleInstancesIterator = modulesAndInstances.getRows("ModuleInstance");
        while(modulesIterator.hasNext() && moduleInstancesIterator.hasNext()){
            Row mvo = (Row) modulesIterator.next();
            Row mivo = (Row) moduleInstancesIterator.next();
            if(DeploymentManagerSupport.isModuleIntendedFor(modulesAndInstances, mvo, "client")){
                String moduleName = mivo.get("MODULENAME").toString();
                String tierid = mivo.get("TCID").toString();
                // Key format shared with DeploymentObjectsHolder, e.g. module "inventory" in tier
                // "2" gives "inventory+2".
                String moduleNamePlusTier = moduleName + "+" + tierid;
                List jars = (List)DeploymentObjectsHolder.clientJars.get(moduleNamePlusTier);
               // A module with no recorded jars or web context is skipped rather than failing the
               // whole update.
               if(jars == null){
                   log.log(Level.INFO,"jars is null***{0}",moduleNamePlusTier);
                    continue;
                }
                String webContext = (String)DeploymentObjectsHolder.contexts.get(moduleNamePlusTier);
                if(webContext == null){
                    log.info("webContext is null**");
                    continue;
                }
                // Each jar becomes a path under the module's web context, e.g. context "inv" and
                // jar "a.jar" give "inv/a.jar"; addEntries adds the leading slash later.
                List contextjars = new ArrayList();
                Iterator jit = jars.iterator();
                while(jit.hasNext()){
                    String str = jit.next().toString();
                    String jarname = webContext+"/"+str;
                    contextjars.add(jarname);
                }
                if(add){
                    updateXML(contextjars,"ADD");
                } else {
                    updateXML(contextjars,"REMOVE");
                }
            }
        }
    }
    
    private void updateXML(List jars, String operation){
        if(operation.equals("ADD")){
            addEntries(jars);
        } else {
            removeEntries(jars);
        }
    }
    
    /**
     * Clears modified before parsing so a flag left by an earlier edit cannot force a write; a
     * failure is logged and rethrown.
     */
    private void readJNLP(File file) throws Exception{
        modified = false;
        log.log(Level.FINE,"Reading JNLP{0}",file);  
        try{
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try{
                // parseXML returns the root element; doc is taken from it so new nodes are created
                // in the same document.
                root = XMLUtil.parseXML(bis);
                doc = root.getOwnerDocument();
            }finally{
                bis.close();
                fis.close();
            }
        }catch(Exception e){
            String messg = "Unable to read XML File "+file+" "+e.getMessage(); 
            log.log(Level.SEVERE, messg, e);
            throw e;
        } 
    }
    
    /**
     * Serializes root back to the file as indented UTF-8 XML through a JAXP Transformer; errors
     * are only logged, so callers never see a write failure.
     */
    private void writeJNLP(File file){
        if(!modified){
            return;
        }
        log.log(Level.FINE,"Writing JNLP{0}",file); 
        FileWriter fw = null;
        try{
            fw = new FileWriter(file, StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(fw);
            String encoding = "UTF-8";
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(root);
            StreamResult result = new StreamResult(bw);
            Properties prop = new Properties();
            prop.put(OutputKeys.INDENT, "yes");
            prop.put(OutputKeys.ENCODING, encoding);
            prop.put(OutputKeys.METHOD, "xml");
            transformer.setOutputProperties(prop);
            transformer.transform(source, result);
            bw.close();
            // The DOM is dropped only after a successful write; on failure root and doc stay set.
            root = null;
            doc = null;
        }catch(Exception e){
            log.log(Level.FINER,"Error occured while writing to JNLP {0}",e.getMessage());
            log.log(Level.SEVERE,e.getMessage(),e);
        }finally{
            try{
                if(fw != null){
                    fw.close();
                }
            }catch(Exception e){
                log.log(Level.SEVERE,e.getMessage(),e);
            }
        }
    }
    
    /**
     * Adds jar elements under the first resources element for names not yet listed; each name gets
     * a leading slash first, so "inv/a.jar" is compared and written as "/inv/a.jar".
     */
    private void addEntries(List jars){
        moveMainJarToFirst(jars);
        NodeList list = root.getElementsByTagName("resources");
        if(list.getLength()==0){
            log.finer("No resources tag present in jnlp");
            return;
        }
        Element resourceEl = (Element)list.item(0);
        NodeList jarList = resourceEl.getElementsByTagName("jar");
        Node first = null;
        int jarlength = jarList.getLength();
        if(jarlength>0){
            first = jarList.item(0);
        }
        // The existing hrefs are collected once, before any insertion.
        List presentJars = new ArrayList();
        for(int i=0;i<jarlength;i++){
            Element jarElement = (Element)jarList.item(i);
            String jarname = jarElement.getAttribute("href");
            presentJars.add(jarname);
        }
        Iterator it = jars.iterator();
        while(it.hasNext()){
            String jarName = it.next().toString();
            if(!jarName.startsWith("/")){
                jarName = "/"+jarName;
            }
            if(presentJars.contains(jarName)){
                continue;
            }
            Element el = doc.createElement("jar");
            el.setAttribute("href", jarName);
            // The main jar goes before the jar that was first in the file, keeping it at the top;
            // if the file had no jar, first is null and insertBefore appends it like any other.
            if(jarName.indexOf("AdventNetJCC.jar")!=-1){
                resourceEl.insertBefore(el,first);
            } else {
                resourceEl.appendChild(el);
            }
            modified = true;
            log.log(Level.FINE,"Added JNLP entry {0}",jarName);   
        }
       
    }
    
    private void removeEntries(List jarsList){
        NodeList list = root.getElementsByTagName("resources");
        if(list.getLength()==0){
            return;
        }
        Element resourceEl = (Element)list.item(0);
        NodeList jars = resourceEl.getElementsByTagName("jar");
        // jars is a live list, so removing an element shifts the next one into index i;
        // decrementing i makes the loop test that index again.
        for(int i=0;i<jars.getLength();i++){
            Element jarEl = (Element)jars.item(i);
            String attr = jarEl.getAttribute("href");
            // hrefs are compared as written and without their leading slash, so a request for
            // "inv/a.jar" also removes "/inv/a.jar".
            String tempattr = "";
            if(attr.startsWith("/")){
                tempattr = attr.substring(1);
            }
            if(jarsList.contains(attr) || jarsList.contains(tempattr)){
                log.log(Level.FINE,"Removing JNLP entry {0}",attr); 
                modified = true;
                resourceEl.removeChild(jarEl);
                i--;
            }
        }
    }
    
    /**
     * Rebuilds the launch arguments and codebase for this host, replaces every jar entry with the
     * jars found in the two web archive directories, and writes once at the end; any failure is
     * logged and swallowed.
     */
    public void populateHostDetails(){
        try {
            if(!clientFile.exists()){
                log.severe("Client jnlp file does not exists");
                return;
            }
            readJNLP(clientFile);
            populateHost();
            clearJarEntries();
            populateDefaultJars(warDir,"/jnlp/");
            populateDefaultJars(commonLibDir, "/common-libraries/");
            writeJNLP(clientFile);
        }catch(Exception ex){
            log.severe("Error while populating host details");
            log.log(Level.FINER,ex.getMessage(),ex); 
        }
    }
    
    private void populateHost() throws Exception {
        NodeList appList = root.getElementsByTagName("application-desc");
        if(appList.getLength()==0){
            log.fine("No application-desc tag present in client jnlp");
            return;
        }
        Element application = (Element)appList.item(0);
       
        NodeList args = application.getElementsByTagName("argument");
        log.finer("going to clear <argument> entries");
        // The update step leaves i at 0, so each pass removes the current first element of the
        // live argument list until none remain.
        for(int i=0;i<args.getLength();i--,i++){
            Element argElement = (Element)args.item(i);
            application.removeChild(argElement);
        }
        // Trims the whitespace text nodes that remain between the removed arguments.
        normalize(application);
        
        String hostarg = "-host";
        String host = InetAddress.getLocalHost().getHostName();
        String portarg = "-port";
        String port = ResourceCheck.WEB_SERVER_PORT;
        String typearg = "-clienttype";
        String type = "webstart";
		String userarg = "-username";
		String user = "admin";
        root.setAttribute("codebase","http://"+host+":"+port);
        // Arguments are appended as flag and value pairs in this order, so the client gets -host,
        // -port, -clienttype and -username, each followed by its value.
        createAndAdd(application,hostarg);
        createAndAdd(application,host);
        createAndAdd(application,portarg);
        createAndAdd(application,port);
        createAndAdd(application,typearg);
        createAndAdd(application,type);
		createAndAdd(application,userarg);
		createAndAdd(application,user);
    }
    
    private void createAndAdd(Element el,String value){
        Element arg = doc.createElement("argument");
        Node textNode = doc.createTextNode(value);
        arg.appendChild(textNode);
        el.appendChild(arg);
        modified = true;
    }
    
    /**
     * Moves only the first name containing the main jar name to index 0; the list is changed in
     * place, so the caller's list is reordered too.
     */
    private void moveMainJarToFirst(List jars){
        int size = jars.size();
        for(int i=0;i<size;i++){
            String name = jars.get(i).toString();
            if(name.indexOf("AdventNetJCC.jar")!=-1){
                jars.remove(i);
                jars.add(0,name);
                break;
            }
        }
    }
    
    /**
     * Makes the client's javaws.jndiport property match the configured JNDI port, writing the file
     * only when the value actually changes.
     */
    public void populateJndiPort(){
        if(!clientFile.exists()){
            log.severe("Client jnlp file does not exists");
            return;
        }
        try{
            String port = ResourceCheck.JNDI_PORT;
            readJNLP(clientFile);
            populatePort(port);
            writeJNLP(clientFile);
        }catch(Exception ex){
            log.severe("Error while populating jndi port");
            log.log(Level.FINER,ex.getMessage(),ex);
        }
    }
    
    /**
     * Searches only the first resources element: an existing javaws.jndiport property with the
     * same value is left alone, one with another value is updated, and if none exists a new
     * property is appended.
     */
    private void populatePort(String port){
        NodeList resources = root.getElementsByTagName("resources");
        int length = resources.getLength();
        if(length==0){
            log.finer("No resource tags present in jnlp");
            return;
        }
        Element resourceEl = (Element)resources.item(0);
        
        NodeList propertyList = resourceEl.getElementsByTagName("property");
        int proplength = propertyList.getLength();
        if(proplength>0){
            for(int i=0;i<proplength;i++){
                Element propElement = (Element)propertyList.item(i);
                String key = propElement.getAttribute("name");
                if(key!=null && key.equals("javaws.jndiport")){
                    log.finer("Property tag for port present in jnlp.");
                    String value = propElement.getAttribute("value");
                    if(value!=null && value.equals(port)){
                        log.log(Level.FINER,"Port value is already set to {0}",port);
                        return;
                    }
                    log.log(Level.FINER,"Changing the port value to {0}",port);
                    propElement.setAttribute("value", port);
                    modified = true;
                    return;
                }
            }
        }
        log.finer("creating a new property element for jndiport");
        Element property = doc.createElement("property");
        property.setAttribute("name","javaws.jndiport");
        property.setAttribute("value",port);
        resourceEl.appendChild(property);
        modified = true;
    }
    
    /**
     * Removes every jar element under the first resources element of the already loaded DOM;
     * exceptions are logged and not rethrown.
     */
    public void clearJarEntries(){
        try {
            NodeList list = root.getElementsByTagName("resources");
            if(list.getLength()==0){
                return;
            }
            Element resourceEl = (Element)list.item(0);
            NodeList jars = resourceEl.getElementsByTagName("jar");
            log.finer("Going to clear jar entries in jnlp file");        
            // As in populateHost, i stays at 0 and each pass removes the first remaining jar from
            // the live list.
            for(int i=0;i<jars.getLength();i--,i++){
                Element jarEl = (Element)jars.item(i);
                log.log(Level.FINEST,"Removing JNLP entry {0}",jarEl); 
                modified = true;
                resourceEl.removeChild(jarEl);
            }
            log.finer("normalizing resource element");
            normalize(resourceEl);
        }catch(Exception ex){
            log.log(Level.SEVERE, "Error occured while clearing jar entries {0}",ex.getMessage());
            log.log(Level.FINER, ex.getMessage(), ex);
        }
    }
    
    /**
     * Trims the text of the node's direct children only; element children and deeper text are left
     * untouched.
     */
    private void normalize(Node node){
        NodeList childNodes = node.getChildNodes();
        int length = childNodes.getLength();
        for(int i=0;i<length;i++){
            Node childNode = childNodes.item(i);
            int nodeType = childNode.getNodeType();
            if(nodeType == Node.TEXT_NODE){
                String value = childNode.getNodeValue();
                if(value!=null){
                    value = value.trim();
                }
                childNode.setNodeValue(value);
            }
        }
    }
    
    /**
     * Adds one jar entry per .jar or .zip file in the directory, prefixed by contextName, e.g.
     * "/jnlp/" and "client.jar" give "/jnlp/client.jar"; a missing directory adds nothing.
     */
    private void populateDefaultJars(File warDir,String contextName){
        if(!warDir.exists()){
            return;
        }
        List jarsList = new ArrayList();
        File[] files = warDir.listFiles(new JarFilter());
        int length = files.length;
        for(int i=0;i<length;i++){
           String name = files[i].getName();
           name = contextName+name;
           jarsList.add(name);
        }
        log.log(Level.FINER,"default jars : {0}",jarsList);
        addEntries(jarsList);
    }
    
    class JarFilter implements FileFilter{
        
        /**
         * Matches names ending in .jar or .zip in any letter case, e.g. "LIB.ZIP".
         */
        public boolean accept(File f) {
            String name = f.getName();
            name = name.toLowerCase();
            if(name.endsWith(".jar") || name.endsWith(".zip")){
                return true;
            }
            return false;
        }
        
    }
}
