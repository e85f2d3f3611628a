// Stand-in for the ERP integration library: XML helpers for the ERP push (plain DOM serialisation).
package com.dortavik.erp.integration.utils;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XMLUtils {

  private XMLUtils() {
  }

  /** Keeps letters and digits only, e.g. "AB-12 x" gives "AB12x"; null stays null. */
  public static String parseStringAsAlphaNumeric(String value) {
    return value == null ? null : value.replaceAll("[^A-Za-z0-9]", "");
  }

  /**
   * &lt;root attr..&gt;&lt;record&gt;&lt;field&gt;value&lt;/field&gt;..&lt;/record&gt;&lt;/root&gt;, fields in map
   * order; a null value gives an empty element.
   */
  public static String toXml(String root, Map<String, ?> rootAttributes, String record,
      Map<String, ?> fields) {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element rootElement = document.createElement(root);
      rootAttributes.forEach((name, value) -> rootElement.setAttribute(name, String.valueOf(value)));
      Element recordElement = document.createElement(record);
      fields.forEach((name, value) -> {
        Element field = document.createElement(name);
        if (value != null) {
          field.setTextContent(value.toString());
        }
        recordElement.appendChild(field);
      });
      rootElement.appendChild(recordElement);
      document.appendChild(rootElement);
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(out));
      return out.toString();
    } catch (ParserConfigurationException | TransformerException e) {
      throw new IllegalStateException("Could not write XML", e);
    }
  }
}
