/*
 * Runs localJobs against a temporary Unity project and compares the printed text. Each call
 * rewrites the project files and opens a fresh project, which it disposes afterwards. The project
 * holds a generated folder with one C# file, a plain C# file, and a template with an @if block, an
 * interpolation and a component tag.
 */
package com.valdano.nool

import noolhost.NoolHost
import noolhost.localJobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class NoolLocalJobsTest {
    @TempDir lateinit var dir: File

    private fun run(job: String, vararg arguments: String): String {
        File(dir, "Packages").mkdirs(); File(dir, "Packages/manifest.json").writeText("{}")
        File(dir, "ProjectSettings").mkdirs(); File(dir, "ProjectSettings/ProjectVersion.txt").writeText("m_EditorVersion: 6")
        File(dir, "Assets/NoolGenerated").mkdirs(); File(dir, "Assets/NoolGenerated/G.cs").writeText("x")
        File(dir, "Assets/b.cs").writeText("y")
        // Offsets for the parse test: "@if (a) {" and its newline fill 0..9, and the Button tag
        // runs from 10 to 41. The newline sits at 41, so the block's closing brace is at 42.
        File(dir, "Assets/a.nool").writeText("@if (a) {\n<ui:Button text=\"hi {{name}}\"/>\n}\n<Card/>\n")
        val project = NoolHost.openProject(dir)
        try { return localJobs.getValue(job)(project, arguments.toList()) } finally { project.dispose() }
    }

    /**
     * The extension match ignores case, since b.NUSS maps to NUSS.
     */
    @Test fun `file types are registered by extension`() =
        assertEquals("a.nool: Nool (Nool, icon 16x16)\nb.NUSS: NUSS (NUSS, icon 16x16)\nc.ntss: NTSS (NTSS, icon 16x16)\nd.txt: UNKNOWN", run("filetype", "a.nool", "b.NUSS", "c.ntss", "d.txt"))

    @Test fun `template highlighting colours native tags and components`() {
        val out = run("highlight", "Assets/a.nool")
        assertTrue("'ui:Button' NOOL_NATIVE_TAG -> NOOL_noolNativeElement" in out, out)
        assertTrue("'Card' NOOL_COMPONENT_TAG -> NOOL_noolComponent" in out, out)
    }

    @Test fun `directive block closing brace after markup is a template fragment`() {
        val out = run("parse", "Assets/a.nool")
        assertTrue("NOOL_OUTER_FRAGMENT (42,43)" in out, out)
        assertTrue("XML_TAG (10,41)" in out, out)
    }

    @Test fun `project view panes hide generated folders`() {
        val out = run("views")
        assertTrue("UnityExplorer (NoolGeneratedAsyncTreeModel)" in out && "SolutionExplorer (NoolGeneratedTreeModel)" in out, out)
        // Splitting on "    b.cs" into three parts means b.cs is listed exactly twice, once per
        // pane, while the generated folder never appears as a line.
        assertTrue("NoolGenerated\n" !in out && out.split("    b.cs").size == 3, out)
    }

    @Test fun `indexing rule excludes generated folders only`() =
        assertEquals("Assets/NoolGenerated/G.cs: excluded\nAssets/b.cs: indexed", run("indexing", "Assets/NoolGenerated/G.cs", "Assets/b.cs"))
}
