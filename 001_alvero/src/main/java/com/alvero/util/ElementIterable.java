/*
 * Collects the direct child elements of a DOM element once, when constructed, and skips text,
 * comment and other non-element nodes. Later changes to the DOM do not show up in the iteration.
 */
package com.alvero.util;

import com.alvero.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The child elements of an XML element, in document order. */
public final class ElementIterable implements Iterable<Element> {
  private final List<Element> children = new ArrayList<>();

  public ElementIterable(@NotNull Element parent) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element) children.add(element);
    }
  }

  @Override
  public @NotNull Iterator<Element> iterator() {
    return children.iterator();
  }
}
