package com.valdano.nool

import noolhost.NoolHost
import noolhost.riderJobs
import noolhost.serverJobs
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
        File(dir, "Assets/UI").mkdirs()
        File(dir, "Assets/UI/Main.nool").writeText("<ui:VisualElement class=\"panel\">\n  <ui:Label text=\"{{title}}\" class=\"missing\"/>\n</ui:VisualElement>\n")
        File(dir, "Assets/UI/Main.nuss").writeText(".panel { color: red; }\n")
        File(dir, "Assets/UI/MainController.cs").writeText("public class MainController {\n    public string Title => \"Hello\";\n    void Bind(Template t) { var x = t.Get(\"title\"); }\n}\n")
        val project = NoolHost.openProject(dir)
        try {
            return (serverJobs + riderJobs).getValue(job)(project, arguments.map { if (it.startsWith("Assets/")) File(dir, it).path else it })
        } finally {
            project.dispose()
        }
    }

    @Test fun `doctor reports a running server attached to the Unity root`() {
        val out = run("doctor", "Assets/UI/Main.nool")
        assertTrue("[PASS] connection:" in out && "[PASS] server-workspace-root:" in out && "[PASS] log-write:" in out, out)
    }

    @Test fun `support bundle on the clipboard is sanitized`() {
        val out = run("bundle", "Assets/UI/Main.nool")
        assertTrue("\"connectionState\": \"connected\"" in out && "at <workspace>." in out, out)
        assertFalse(dir.canonicalPath in out, out)
    }

    @Test fun `rd references answer the binding and controller reads are published for the open C# file`() {
        val out = run("rdrefs", "Assets/UI/Main.nool", "1", "22", "Assets/UI/MainController.cs")
        assertTrue("\"startOffset\":53,\"endOffset\":58" in out, out)
        assertTrue("MainController.cs\",\"sourceSha256\"" in out && "\"offsets\":[48]" in out, out)
    }
}
