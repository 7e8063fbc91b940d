/*
 * Runs the merged serverJobs and riderJobs against a project with a template, a .panel style
 * sheet, a controller with a Title property and a class-list call, and an empty .noolformat.json.
 * The printed text is checked for each job. run rewrites the files on every call, except for an
 * existing Main.nool. It replaces each argument that starts with "Assets/" by its absolute path
 * and passes offsets and text through as they are.
 */
package com.valdano.nool

import noolhost.NoolHost
import noolhost.riderJobs
import noolhost.serverJobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Jobs that run through the replacement language server (stubs/bin, set by the surefire configuration) or the rd model. */
class NoolServerJobsTest {
    @TempDir lateinit var dir: File

    private fun run(job: String, vararg arguments: String): String {
        File(dir, "Packages").mkdirs(); File(dir, "Packages/manifest.json").writeText("{}")
        File(dir, "ProjectSettings").mkdirs(); File(dir, "ProjectSettings/ProjectVersion.txt").writeText("m_EditorVersion: 6000.0")
        File(dir, ".noolformat.json").writeText("{}")
        File(dir, "Assets/UI").mkdirs()
        // Main.nool is written only when it is missing, so the re-indented copy that the
        // diagnostics test writes first is the one the jobs read.
        if (!File(dir, "Assets/UI/Main.nool").exists()) File(dir, "Assets/UI/Main.nool").writeText(main)
        File(dir, "Assets/UI/Main.nuss").writeText(".panel { color: red; }\n")
        File(dir, "Assets/UI/MainController.cs").writeText("public class MainController {\n    public string Title => \"Hello\";\n    void Bind(VisualElement e) { e.AddToClassList(\"panel\"); }\n}\n")
        val project = NoolHost.openProject(dir)
        try {
            return (serverJobs + riderJobs).getValue(job)(project, arguments.map { if (it.startsWith("Assets/")) File(dir, it).path else it })
        } finally {
            project.dispose()
        }
    }

    /**
     * The reference template uses four-space indentation. The first line is 32 characters plus its
     * newline, so the second line starts at offset 33.
     */
    private val main = "<ui:VisualElement class=\"panel\">\n    <ui:Label text=\"{{title}}\" class=\"missing\"/>\n</ui:VisualElement>\n"

    @Test fun `server is found through the environment override, restarted, and its release notes open`() {
        val out = run("server", "Assets/UI/Main.nool", "Nool.RestartServer", "Nool.ShowReleaseNotes")
        assertTrue(out.startsWith("ENVIRONMENT server Running; nool/status: connected 0.1.0-standin"), out)
        assertTrue("restarts 1; editor Main.nool" in out && "editor CHANGELOG.md" in out, out)
    }

    @Test fun `semantic tokens get the plug-in's colours`() {
        val out = run("lsp", "Assets/UI/Main.nool", "tokens")
        assertTrue("'ui:Label' -> NOOL_noolNativeElement" in out && "'\"panel\"' -> NOOL_noolAttributeValue" in out, out)
    }

    @Test fun `rename of a style class edits the template and the style sheet`() {
        // Offset 26 falls in "panel" at 25..29 of the first line.
        val out = run("lsp", "Assets/UI/Main.nool", "rename", "26", "box")
        assertTrue("renamed: true" in out && ".box { color: red; }" in out && "class=\"box\"" in out, out)
    }

    @Test fun `a disk change during an in-place rename cancels it and reloads the unchanged document`() =
        assertEquals("renamed: false\n<ui:Label/>\n", run("lsp", "Assets/UI/Main.nool", "rename", "26", "box", "<ui:Label/>\n"))

    @Test fun `diagnostics and formatting come from the server`() {
        File(dir, "Assets/UI").mkdirs(); File(dir, "Assets/UI/Main.nool").writeText(main.replace("    <", "  <"))
        assertTrue("2:37 Warning Style class 'missing' is not declared" in run("lsp", "Assets/UI/Main.nool", "diagnostics"))
        assertTrue(run("lsp", "Assets/UI/Main.nool", "format").endsWith("formatted: true\n$main"))
    }

    @Test fun `authoring completion in a C# class list call offers declared style classes with documentation, outside a string none`() {
        // Offset 119 lies in "panel" at 117..121 of the AddToClassList call. Offset 60 lies in the
        // "Hello" string at 58..62, which is no class-list argument.
        val out = run("complete", "Assets/UI/MainController.cs", "119")
        assertTrue(out.startsWith("panel: ") && "Nool styleClass `panel` declared in `Main.nuss`." in out, out)
        assertEquals("no completion", run("complete", "Assets/UI/MainController.cs", "60"))
    }

    @Test fun `framework classifications colour the template and the controller's members and class strings`() {
        run("classify", "Assets/UI/Main.nool").let { assertTrue("'{{' -> NOOL_noolOperator" in it, it) }
        assertEquals("'Title' -> NOOL_noolMember\n'panel' -> NOOL_noolClassSelector", run("classify", "Assets/UI/MainController.cs"))
    }

    @Test fun `format on save goes through the server, or the repository formatter without one`() {
        // Offset 33 is the start of the second line, and the expected text is main unchanged, both
        // with the server and with --no-server.
        assertTrue(run("save", "Assets/UI/Main.nool", "33", "  ").endsWith("saved:\n$main"))
        assertTrue(run("save", "Assets/UI/Main.nool", "33", "  ", "--no-server").endsWith("saved:\n$main"))
    }

    @Test fun `doctor reports a running server attached to the Unity root`() {
        val out = run("doctor", "Assets/UI/Main.nool")
        assertTrue("[PASS] connection:" in out && "[PASS] server-workspace-root:" in out && "[PASS] log-write:" in out, out)
    }

    @Test fun `support bundle on the clipboard is sanitized`() {
        val out = run("bundle", "Assets/UI/Main.nool")
        assertTrue("\"connectionState\": \"connected\"" in out && "at <workspace>." in out && "\"lastExitCode\": null" in out, out)
        // The canonical project path must not appear anywhere in the bundle.
        assertFalse(dir.canonicalPath in out, out)
    }

    @Test fun `action support policy keeps Nool files and C# strings of known classes in the frontend and C# members in the backend`() {
        assertEquals("GotoDeclaration: FrontendOnly\nFindUsages: FrontendOnly", run("policy", "Assets/UI/Main.nool", "26"))
        assertEquals("GotoDeclaration: FrontendOnly\nFindUsages: FrontendOnly", run("policy", "Assets/UI/MainController.cs", "119"))
        // Offset 50 lies in the Title property at 48..52, a C# member rather than a string.
        assertEquals("GotoDeclaration: BackendOnly\nFindUsages: BackendOnly", run("policy", "Assets/UI/MainController.cs", "50"))
    }

    @Test fun `rd references answer the binding and controller reads are published for the open C# file`() {
        val out = run("rdrefs", "Assets/UI/Main.nool", "1", "22", "Assets/UI/MainController.cs")
        assertTrue("\"startOffset\":55,\"endOffset\":60" in out, out)
        // 48 is where Title starts in the controller.
        assertTrue("MainController.cs\",\"sourceSha256\"" in out && "\"offsets\":[48]" in out, out)
    }
}
