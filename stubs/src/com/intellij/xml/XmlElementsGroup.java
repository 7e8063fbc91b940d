// Stand-in for the IntelliJ Platform API (host IDE not available here): only the members the Nool plug-in calls.
package com.intellij.xml;

/** A content-model group of element descriptors (imported by the plug-in, no member called). */
public interface XmlElementsGroup {
}
