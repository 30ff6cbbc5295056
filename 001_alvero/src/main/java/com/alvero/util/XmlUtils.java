package com.alvero.util;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class XmlUtils {
  private XmlUtils() {
  }

  /** The first child element with the name, or null. */
  public static @Nullable Element getChild(@NotNull Element parent, @NotNull String name) {
    for (Element child : new ElementIterable(parent)) {
      if (name.equals(child.getTagName())) return child;
    }
    return null;
  }

  /** The root element, with the given name, of a new empty document. */
  public static @NotNull Element createDocument(@NotNull String rootName) {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElement(rootName);
      document.appendChild(root);
      return root;
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }
}
