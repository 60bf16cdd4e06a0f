package com.adventnet.j2ee.deployment.service.internal;

import com.adventnet.j2ee.deployment.DeploymentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads XML files: the descriptors of the archives, validated against their DTDs, and other XML such
 * as Client.jnlp. An .eear archive holds its application descriptor as META-INF/application.xml, and
 * each module .ear in it holds its module descriptor as META-INF/module.xml.
 */
public class XMLUtil {
  static final String APPLICATION_DESCRIPTOR = "META-INF/application.xml";
  static final String MODULE_DESCRIPTOR = "META-INF/module.xml";

  public static Element parseXML(InputStream stream) throws Exception {
    return parse(new InputSource(stream), false);
  }

  /**
   * The validated root of the application descriptor of an .eear archive. An invalid descriptor
   * throws, its message naming the line and column.
   */
  public static Element validateDescriptor(File eear) throws Exception {
    return validateEntry(eear, APPLICATION_DESCRIPTOR);
  }

  /**
   * The validated root of a descriptor inside an archive.
   */
  static Element validateEntry(File archive, String entryName) throws Exception {
    // The zip is closed in finally. This is only after parse has consumed the entry stream.
    ZipFile zip = new ZipFile(archive);
    try {
      ZipEntry entry = zip.getEntry(entryName);
      if (entry == null) {
        throw new DeploymentException(entryName + " is missing in " + archive);
      }
      InputSource source = new InputSource(zip.getInputStream(entry));
      // Gives the parser a location for its messages and for resolving relative references, in the
      // form of the archive URI, then "!/", then the entry name.
      source.setSystemId(archive.toURI() + "!/" + entryName);
      return parse(source, true);
    } finally {
      zip.close();
    }
  }

  /**
   * The validated root of the application descriptor of an extracted archive.
   */
  static Element getApplicationRoot(File extractedFolder) throws Exception {
    File descriptor = new File(extractedFolder, APPLICATION_DESCRIPTOR);
    InputStream stream = new FileInputStream(descriptor);
    try {
      InputSource source = new InputSource(stream);
      source.setSystemId(descriptor.toURI().toString());
      return parse(source, true);
    } finally {
      stream.close();
    }
  }

  public static String getApplicationName(File extractedFolder) throws Exception {
    // If the name attribute is absent, DOM returns an empty string rather than null.
    return getApplicationRoot(extractedFolder).getAttribute("name");
  }

  private static Element parse(InputSource source, boolean validate) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Only validating parses get the deployment resolver and error handler. parseXML keeps the
    // parser defaults and checks no DTD.
    factory.setValidating(validate);
    DocumentBuilder builder = factory.newDocumentBuilder();
    if (validate) {
      builder.setEntityResolver(new DeploymentEntityResolver());
      builder.setErrorHandler(new DeploymentErrorHandler());
    }
    return builder.parse(source).getDocumentElement();
  }
}
