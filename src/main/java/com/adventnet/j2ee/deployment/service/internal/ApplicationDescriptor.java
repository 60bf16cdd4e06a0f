/*
 * Turns a parsed application descriptor into two DataObjects: one with the Application row and its
 * AppDependency rows, one with the Module, ModuleTier, ModuleContext and ModuleInstance rows of
 * each module. All work happens in the constructor, and the getters hand back what it built. It
 * also fills DeploymentObjectsHolder's client jar and context maps, which the JNLP update in
 * ApplicationController depends on.
 */
package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rows that installing an archive stores, read from its application descriptor and from the
 * module descriptor of each of its module .ear files.
 */
public class ApplicationDescriptor {
  private DataObject appvo = DataAccess.constructDataObject();
  /**
   * Read by runsOnThisTier while still being filled, so a module's ModuleTier rows must be added
   * before its instance check.
   */
  private DataObject modulesAndInstances = DataAccess.constructDataObject();

  /**
   * Describes the archive at the URL, extracted into the folder, from the root of its application
   * descriptor. Modules that this tier runs (ApplicationController.runsOnThisTier) get a module
   * instance of this tier; the client jars and web context of each client module are registered with
   * DeploymentObjectsHolder under "moduleName+tierId".
   */
  public ApplicationDescriptor(File extractedFolder, URL url, Element root) throws Exception {
    String applicationName = root.getAttribute("name");
    String tierId = System.getProperty("tier-id");

    Row app = new Row("Application");
    app.set("APPLICATIONNAME", applicationName);
    app.set("DESCRIPTION", getDescription(root));
    app.set("URL", url.toString());
    app.set("FILENAME", extractedFolder.getName());
    // Boolean.valueOf is true only for "true" in any letter case; a missing attribute gives false.
    app.set("LOADCLIENTMODULES", Boolean.valueOf(root.getAttribute("load-client-modules")));
    app.set("STATUS", DeploymentConstants.UNDEPLOYED);
    app.set("STARTUP", root.getAttribute("startup"));
    appvo.addRow(app);

    List dependencyKeys = new ArrayList();
    NodeList dependencies = root.getElementsByTagName("dependency");
    for (int i = 0; i < dependencies.getLength(); i++) {
      Element dependency = (Element) dependencies.item(i);
      Row dep = new Row("AppDependency");
      dep.set("APPLICATIONNAME", applicationName);
      dep.set("DEPAPPLICATIONNAME", dependency.getAttribute("name"));
      dep.set("SHALLOW", Boolean.valueOf(dependency.getAttribute("shallow")));
      // DEPINDEX follows document order starting at 1, so the third dependency gets 3; MODULEINDEX
      // below works the same way.
      dep.set("DEPINDEX", new Integer(i + 1));
      appvo.addRow(dep);
      Row key = new Row("Application");
      key.set("APPLICATIONNAME", dependency.getAttribute("name"));
      dependencyKeys.add(key);
    }
    // DataBaseHandler computes the weight from the Application rows of the named dependencies, so
    // it reflects what is installed when the archive is described.
    app.set("DEPWEIGHT", DataBaseHandler.getHandler().getAddedWeights(dependencyKeys));

    NodeList modules = root.getElementsByTagName("module");
    for (int i = 0; i < modules.getLength(); i++) {
      String earFile = ((Element) modules.item(i)).getAttribute("file");
      // Each module descriptor is read from its .ear inside the extracted folder; a missing or
      // invalid one makes the constructor throw before anything is stored.
      Element module = XMLUtil.validateEntry(new File(extractedFolder, earFile), XMLUtil.MODULE_DESCRIPTOR);
      String moduleName = module.getAttribute("name");
      Row mod = new Row("Module");
      mod.set("MODULENAME", moduleName);
      mod.set("DESCRIPTION", getDescription(module));
      mod.set("APPLICATIONNAME", applicationName);
      mod.set("EARFILE", earFile);
      mod.set("MODULEINDEX", new Integer(i + 1));
      modulesAndInstances.addRow(mod);

      boolean client = false;
      NodeList tiers = module.getElementsByTagName("tier");
      for (int j = 0; j < tiers.getLength(); j++) {
        String tierName = ((Element) tiers.item(j)).getAttribute("name");
        Row tier = new Row("ModuleTier");
        tier.set("MODULENAME", moduleName);
        tier.set("TIERNAME", tierName);
        modulesAndInstances.addRow(tier);
        client = client || tierName.equalsIgnoreCase(DeploymentConstants.CLIENT);
      }
      String context = module.getAttribute("context");
      // DOM returns an empty string for a missing attribute, so a ModuleContext row is added only
      // when a context is declared.
      if (context.length() > 0) {
        Row moduleContext = new Row("ModuleContext");
        moduleContext.set("MODULENAME", moduleName);
        moduleContext.set("CONTEXT", context);
        modulesAndInstances.addRow(moduleContext);
      }
      // tier-id and tier-type come from system properties, so the same archive yields instances
      // only on tiers that run the module.
      if (ApplicationController.runsOnThisTier(modulesAndInstances, mod)) {
        Row instance = new Row("ModuleInstance");
        instance.set("MODULENAME", moduleName);
        instance.set("TCID", tierId);
        instance.set("STATUS", DeploymentConstants.UNDEPLOYED);
        instance.set("STARTUP", module.getAttribute("startup"));
        instance.set("FILENAME", earFile);
        modulesAndInstances.addRow(instance);
      }
      if (client) {
        List jars = new ArrayList();
        NodeList clientJars = module.getElementsByTagName("client-jar");
        for (int j = 0; j < clientJars.getLength(); j++) {
          jars.add(((Element) clientJars.item(j)).getAttribute("file"));
        }
        // Registered on every tier for client modules, whether or not an instance was added; the
        // key joins name and tier id, so module web on tier 3 gives web+3.
        DeploymentObjectsHolder.clientJars.put(moduleName + "+" + tierId, jars);
        DeploymentObjectsHolder.contexts.put(moduleName + "+" + tierId, context);
      }
    }
  }

  public DataObject getAppVo() {
    return appvo;
  }

  public DataObject getModulesAndInstances() {
    return modulesAndInstances;
  }

  private static String getDescription(Element element) {
    NodeList descriptions = element.getElementsByTagName("description");
    // Only the first description at any depth is used; with none the column gets null.
    return descriptions.getLength() == 0 ? null : descriptions.item(0).getTextContent();
  }
}
