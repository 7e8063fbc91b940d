// Stand-in for the IntelliJ Platform's component store (host IDE not available here): keeps the state of a project's
// persistent state components in the storage file their @State names (.idea/workspace.xml for $WORKSPACE_FILE$),
// written as the platform's XML serializer writes simple properties (strings, booleans, numbers) that differ from defaults.
package com.intellij.openapi.components;

import com.intellij.openapi.diagnostic.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.Writer;
import java.lang.invoke.MethodType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

public final class StateStore {
    private static final Logger LOG = Logger.getInstance(StateStore.class);

    private StateStore() { }

    /** As the platform does when it creates the service: hands the component its stored state, if its storage has one. */
    @SuppressWarnings("unchecked")
    public static void load(Object component, String basePath) {
        File file = storage(component, basePath);
        if (file == null || !file.isFile()) return;
        try {
            Element stored = find(read(file), component.getClass().getAnnotation(State.class).name());
            if (stored == null) return;
            Class<?> stateClass = stateClass(component);
            Object state = create(stateClass);
            for (Element option : children(stored)) {
                // Only JavaBean properties with both a getter and a setter are matched here, so a
                // state class's public fields without accessors are neither loaded nor saved,
                // whereas the platform's XML serializer also handles public fields.
                for (PropertyDescriptor property : properties(stateClass)) {
                    if (!option.getTagName().equals("option") || !property.getName().equals(option.getAttribute("name"))) continue;
                    // The parse method accepts only String and types with a static
                    // valueOf(String), so collections, maps and nested beans, which the platform
                    // can serialize, throw here; the catch below only logs a warning, and
                    // loadState is never called.
                    property.getWriteMethod().invoke(state, parse(option.getAttribute("value"), property.getPropertyType()));
                }
            }
            ((PersistentStateComponent<Object>) component).loadState(state);
        } catch (Exception e) {
            LOG.warn("Cannot load the state of " + component.getClass().getName() + " from " + file, e);
        }
    }

    /** As the platform does when the project closes: writes the component's state to its storage, replacing the stored one. */
    public static void save(Object component, String basePath) {
        File file = storage(component, basePath);
        if (file == null) return;
        try {
            String name = component.getClass().getAnnotation(State.class).name();
            Document document = file.isFile() ? read(file) : DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            if (document.getDocumentElement() == null) {
                document.appendChild(document.createElement("project"));
                document.getDocumentElement().setAttribute("version", "4");
            }
            Element old = find(document, name);
            if (old != null) document.getDocumentElement().removeChild(old);
            Element element = document.createElement("component");
            element.setAttribute("name", name);
            Object state = ((PersistentStateComponent<?>) component).getState();
            if (state != null) {
                Object defaults = create(state.getClass());
                for (PropertyDescriptor property : properties(state.getClass())) {
                    Object value = property.getReadMethod().invoke(state);
                    if (value == null || Objects.equals(value, property.getReadMethod().invoke(defaults))) continue;
                    Element option = (Element) element.appendChild(document.createElement("option"));
                    option.setAttribute("name", property.getName());
                    option.setAttribute("value", String.valueOf(value));
                }
            }
            if (element.hasChildNodes()) document.getDocumentElement().appendChild(element);
            file.getParentFile().mkdirs();
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            try (Writer writer = Files.newBufferedWriter(file.toPath())) {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                transformer.transform(new DOMSource(document), new StreamResult(writer));
            }
        } catch (Exception e) {
            LOG.warn("Cannot save the state of " + component.getClass().getName() + " to " + file, e);
        }
    }

    /** The storage file of a persistent state component, or null for any other service. */
    private static File storage(Object component, String basePath) {
        State state = component.getClass().getAnnotation(State.class);
        if (!(component instanceof PersistentStateComponent) || state == null || state.storages().length == 0) return null;
        return new File(basePath, ".idea/" + state.storages()[0].value().replace("$WORKSPACE_FILE$", "workspace.xml"));
    }

    /** Reads the file, leaving out the whitespace between elements so that the file is indented anew when written. */
    private static Document read(File file) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        var blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", document, XPathConstants.NODESET);
        for (int i = 0; i < blanks.getLength(); i++) blanks.item(i).getParentNode().removeChild(blanks.item(i));
        return document;
    }

    private static Element find(Document document, String name) {
        for (Element component : children(document.getDocumentElement())) {
            if (component.getTagName().equals("component") && component.getAttribute("name").equals(name)) return component;
        }
        return null;
    }

    private static Element[] children(Element parent) {
        var nodes = parent.getChildNodes();
        return IntStream.range(0, nodes.getLength()).mapToObj(nodes::item)
            .filter(Element.class::isInstance).map(Element.class::cast).toArray(Element[]::new);
    }

    /** The T of the component's PersistentStateComponent<T>. */
    private static Class<?> stateClass(Object component) {
        // Only interfaces declared directly on the component's own class are searched, so a
        // component that gets PersistentStateComponent<T> through a superclass ends in the
        // exception below, while the platform resolves T through the class hierarchy.
        for (Type type : component.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == PersistentStateComponent.class) {
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        throw new IllegalStateException("No state class for " + component.getClass().getName());
    }

    private static PropertyDescriptor[] properties(Class<?> stateClass) throws Exception {
        return Arrays.stream(Introspector.getBeanInfo(stateClass, Object.class).getPropertyDescriptors())
            .filter(it -> it.getReadMethod() != null && it.getWriteMethod() != null).toArray(PropertyDescriptor[]::new);
    }

    private static Object create(Class<?> type) throws Exception {
        var constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** A stored value as the property's type: the text itself, or the boxed type's valueOf(String). */
    private static Object parse(String text, Class<?> type) throws Exception {
        if (type == String.class) return text;
        return MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, text);
    }
}
