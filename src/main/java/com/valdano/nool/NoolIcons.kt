/*
 * Loads the plugin's file icon from a bundled SVG resource.
 */
package com.valdano.nool

import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

object NoolIcons {
    val FILE: Icon = IconLoader.getIcon("/icons/nool.svg", NoolIcons::class.java)
}
