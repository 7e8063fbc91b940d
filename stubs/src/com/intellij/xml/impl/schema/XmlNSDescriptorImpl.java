// Stand-in for the IntelliJ Platform API (host IDE not available here): the namespace descriptor of an XML schema
// file, read only for the names of its xs:element declarations.
package com.intellij.xml.impl.schema;

import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class XmlNSDescriptorImpl implements XmlNSDescriptor {
    private static final Map<File, XmlNSDescriptorImpl> READ = new ConcurrentHashMap<>();
    private final long stamp;
    private final Set<String> elementNames = new HashSet<>();

    private XmlNSDescriptorImpl(long stamp) { this.stamp = stamp; }

    /** The descriptor of the schema file, read again when the file changed; null when it is missing or malformed. */
    public static XmlNSDescriptorImpl of(File schema) {
        XmlNSDescriptorImpl read = READ.get(schema);
        if (read != null && read.stamp == schema.lastModified()) return read;
        if (!schema.isFile()) return null;
        read = new XmlNSDescriptorImpl(schema.lastModified());
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList elements = factory.newDocumentBuilder().parse(schema).getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "element");
            for (int i = 0; i < elements.getLength(); i++) read.elementNames.add(((Element) elements.item(i)).getAttribute("name"));
        } catch (Exception malformed) {
            return null;
        }
        READ.put(schema, read);
        return read;
    }

    /** A descriptor for a tag whose local name the schema declares, else null. */
    @Override public XmlElementDescriptor getElementDescriptor(XmlTag tag) {
        String name = tag.getName().substring(tag.getName().indexOf(':') + 1);
        return !name.isEmpty() && elementNames.contains(name) ? new XmlElementDescriptorImpl(this) : null;
    }
}
