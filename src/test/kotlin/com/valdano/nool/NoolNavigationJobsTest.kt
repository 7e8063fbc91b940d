/*
 * Runs navigationJobs against a project in which "panel" appears twice in the template's class
 * attributes and once as a string passed to AddToClassList in C#. Both Main.nuss and Other.nuss
 * declare a .panel selector. run passes the job the absolute path of the file and a 0-based
 * character offset, and disposes the project afterwards.
 */
package com.valdano.nool

import noolhost.NoolHost
import noolhost.navigationJobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Go to Declaration and Find Usages through the replacement language server (stubs/bin, set by the surefire configuration). */
class NoolNavigationJobsTest {
    @TempDir lateinit var dir: File

    private fun run(job: String, path: String, offset: Int): String {
        File(dir, "Packages").mkdirs(); File(dir, "Packages/manifest.json").writeText("{}")
        File(dir, "ProjectSettings").mkdirs(); File(dir, "ProjectSettings/ProjectVersion.txt").writeText("m_EditorVersion: 6000.0")
        File(dir, "Assets/UI").mkdirs()
        File(dir, "Assets/UI/Main.nool").writeText("<ui:VisualElement class=\"panel\">\n  <ui:Label class=\"panel\"/>\n</ui:VisualElement>\n")
        File(dir, "Assets/UI/Main.nuss").writeText(".panel { color: red; }\n")
        File(dir, "Assets/UI/Other.nuss").writeText(".panel { margin: 2px; }\n")
        File(dir, "Assets/UI/MainController.cs").writeText("class MainController {\n    void Bind(VisualElement e) { e.AddToClassList(\"panel\"); }\n}\n")
        val project = NoolHost.openProject(dir)
        try {
            return navigationJobs.getValue(job)(project, listOf(File(dir, path).path, offset.toString()))
        } finally {
            project.dispose()
        }
    }

    @Test fun `go to declaration from a style class use in a template or a C# string lists the selectors of both style sheets`() {
        // Offset 26 lies in "panel" at 25..29 of the template's first line. In the C# file the
        // second line starts at 23, and "panel" there spans 74..78, so offset 75 lies inside it.
        for ((path, offset) in listOf("Assets/UI/Main.nool" to 26, "Assets/UI/MainController.cs" to 75)) {
            val out = run("declaration", path, offset)
            assertTrue("target Assets/UI/Main.nuss 1..6 line 1:2" in out && "target Assets/UI/Other.nuss 1..6 line 1:2" in out, out)
        }
    }

    @Test fun `go to declaration on the selector offers its usage search instead of a jump to itself`() {
        // Offset 3 lies in "panel" at 1..6, just after the selector's dot, so the expected result
        // is the selector itself with a usage search attached.
        assertEquals("declaration Assets/UI/Main.nuss 1..6 line 1:2 (search target panel)", run("declaration", "Assets/UI/Main.nuss", 3))
    }

    @Test fun `find usages on the selector lists the template uses and hides the platform usage targets`() {
        val out = run("usages", "Assets/UI/Main.nuss", 3)
        assertTrue("usage targets: 0" in out, out)
        // Line and column are 1-based: the second template line starts at offset 33, so offset 52
        // is column 52 - 33 + 1 = 20.
        assertTrue("usage Assets/UI/Main.nool 25..30 line 1:26" in out && "usage Assets/UI/Main.nool 52..57 line 2:20" in out, out)
    }
}
