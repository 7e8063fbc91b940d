/*
 * Runs the editor jobs of the noolhost harness against a small Unity project in a temporary folder
 * and checks the text each job prints. fixture writes the Packages manifest, the ProjectSettings
 * version file and Assets/a.nool. withProject opens a project on top of them and disposes it even
 * when the block throws, and run looks a job up by name in editorJobs. One test starts the harness
 * as a separate JVM so it can set environment variables. The last test calls the directive marker
 * error filter and value provider directly on the parsed XML tree.
 */
package com.valdano.nool

import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.xml.XmlTag
import noolhost.NoolHost
import noolhost.editorJobs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class NoolEditorJobsTest {
    @TempDir lateinit var dir: File

    private fun fixture() {
        // takeUnless keeps a manifest that a test wrote before calling run, as the documentation
        // test does; the version file and a.nool are rewritten on every call.
        File(dir, "Packages").mkdirs(); File(dir, "Packages/manifest.json").takeUnless { it.exists() }?.writeText("{}")
        File(dir, "ProjectSettings").mkdirs(); File(dir, "ProjectSettings/ProjectVersion.txt").writeText("m_EditorVersion: 6")
        File(dir, "Assets").mkdirs()
        // The Button tag spans two lines and carries the valueless #ref marker. The first line is
        // 18 characters plus its newline, so the second line starts at offset 19.
        File(dir, "Assets/a.nool").writeText("<ui:VisualElement>\n  <ui:Button #ref text=\"hi\"\n    name=\"b\"/>\n</ui:VisualElement>\n")
    }

    private fun <T> withProject(block: (Project) -> T): T {
        fixture()
        val project = NoolHost.openProject(dir)
        try { return block(project) } finally { project.dispose() }
    }

    /**
     * getValue throws NoSuchElementException for a job name that editorJobs lacks.
     */
    private fun run(job: String, vararg arguments: String) = withProject { editorJobs.getValue(job)(it, arguments.toList()) }

    @Test fun `xml data tree folds multi-line tags, describes a schema tag's directive marker, hides its error once the server resolves it and suppresses the ui prefix`() {
        // The schema declares only a Button element, and b.nool binds the ui prefix through
        // xmlns:ui on its root tag.
        File(dir, "UIElementsSchema").mkdirs(); File(dir, "Assets").mkdirs()
        File(dir, "UIElementsSchema/UnityEngine.UIElements.xsd").writeText("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"Button\"/></xs:schema>")
        File(dir, "Assets/b.nool").writeText("<ui:UXML xmlns:ui=\"UnityEngine.UIElements\">\n  <ui:Button #ref text=\"hi\"\n    name=\"b\"/>\n</ui:UXML>\n")
        val out = run("xml", "Assets/b.nool")
        // Each fold starts right after the tag name: "<ui:UXML" is 8 characters, so it starts at
        // 8, and "<ui:Button" on the line starting at 44 ends at 56. Each fold stops just before
        // the tag's final '>', so the '/' of "/>" falls inside the Button fold and its placeholder
        // reads '.../'.
        assertTrue("fold (8,96) '...'" in out && "fold (56,85) '.../'" in out && "tag ui:UXML: descriptor none" in out, out)
        // #ref occupies 57..60 and "text" begins at 62, so the parser's missing '=' error is an
        // empty range at 62, which is reported as hidden.
        assertTrue("attribute #ref: descriptor NoolDirectiveAttributeDescriptor, custom value XmlAttribute:#ref\nerror (62,62) ''=' expected': hidden\nattribute text: descriptor none" in out, out)
        assertTrue("tag ui:Button: descriptor NoolDirectiveElementDescriptor\n  XmlUnboundNsPrefix suppressed" in out, out)
    }

    /**
     * The server path comes from the environment. The unity value carries leading and trailing
     * spaces, and the expected unityRoot has none. The second withProject opens a new project on
     * the same folder, so the resolved SETTINGS source shows that the applied values persist.
     */
    @Test fun `settings page applies what the user typed, trimmed, and the next run finds the server through them`() {
        val server = System.getenv("NOOL_LANGUAGE_SERVER_PATH")
        val out = run("settings", "format=false", "unity= ${dir.path} ", "server=$server")
        assertTrue("Format tracked files on save: false\n" in out && out.endsWith("applied\nNoolProjectSettings enabled=true formatOnSave=false serverPath=$server unityRoot=${dir.path}"), out)
        assertEquals(NoolServerSource.SETTINGS, withProject { NoolLanguageServerPathResolver.resolveDetailed(it)?.source })
    }

    /**
     * A folder given as the server path rejects the whole apply, so enable=false is dropped as
     * well and every printed value keeps its default.
     */
    @Test fun `settings page keeps every stored value when the server path is not a file`() {
        val out = run("settings", "enable=false", "server=${dir.path}")
        assertTrue(out.endsWith("not applied: The configured Nool Language Server path is not a file.\nNoolProjectSettings enabled=true formatOnSave=true serverPath= unityRoot="), out)
    }

    @Test fun `documentation action opens the package's tooling index and a source link moves the caret`() {
        File(dir, "Packages/nool/Documentation~/tooling").mkdirs(); File(dir, "Packages/nool/Documentation~/tooling/index.md").writeText("# Nool")
        File(dir, "Packages/nool/package.json").writeText("{\"name\":\"com.nool.framework\",\"version\":\"1.2.3\"}")
        File(dir, "Packages/manifest.json").writeText("{\"dependencies\":{}}")
        val out = run("docs", "nool-source:/open?uri=${File(dir, "Assets/a.nool").toURI()}&line=1&character=4")
        assertTrue(out.startsWith("opened Packages/nool/Documentation~/tooling/index.md\n<p>Opened <code>a.nool:2</code>") && out.endsWith("caret a.nool:23"), out)
    }

    @Test fun `colour settings page describes every framework key and its demo tags are all known`() {
        val out = run("colors")
        assertTrue(out.startsWith("Nool\n  Directive -> NOOL_noolDirective\n  Control Flow -> NOOL_noolControlFlow") && out.endsWith("demo text: 31 tags, unknown: none"), out)
    }

    /**
     * Runs MainKt in a headless child JVM with this test's class path and discards its stderr. The
     * evidence file already holds a passed result, and no repository root variable is set, so the
     * probe must fail and say it wrote no evidence.
     */
    @Test fun `editor probe starts from the environment once the server is initialized and its failure replaces the evidence`() {
        fixture()
        // fixture runs here directly because this test does not go through withProject.
        val host = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
            "noolhost.MainKt", dir.path, "probe", File(dir, "Assets/a.nool").path).redirectError(ProcessBuilder.Redirect.DISCARD)
        host.environment()["NOOL_RIDER_EDITOR_PROBE"] = "1"
        host.environment()["NOOL_RIDER_EDITOR_PROBE_EVIDENCE"] = File(dir, "old.json").apply { writeText("{\"result\":\"passed\",\"routes\":[]}") }.path
        val out = host.start().inputStream.bufferedReader().readText()
        assertTrue("probe failed, no evidence written: Rider editor attachment probe failed: NOOL_RIDER_EDITOR_PROBE_REPOSITORY_ROOT is missing." in out, out)
    }

    @Test fun `a recognized directive marker hides only its missing '=' error and is its own value`() = withProject { project ->
        val file = LocalFileSystem.getInstance().findFileByPath(File(dir, "Assets/a.nool").canonicalPath)!!
        val xml = PsiManager.getInstance(project).findFile(file)!!.viewProvider.getPsi(XMLLanguage.INSTANCE)!!
        val button = xml.node.getChildren()[0].getChildren().first { it.psi is XmlTag }.psi as XmlTag
        val marker = button.getAttribute("#ref")!!
        val error = marker.node.getChildren().first { it.psi is PsiErrorElement }.psi as PsiErrorElement
        // The filter's predicate recognises only this marker, and a false result means the error
        // is not highlighted.
        assertFalse(NoolDirectiveMarkerErrorFilter { it == marker }.shouldHighlightErrorElement(error))
        assertSame(marker, NoolDirectiveAttributeValueProvider { true }.getCustomAttributeValue(button, "#ref"))
        // The predicate accepts every attribute, yet the ordinary "text" attribute still gives
        // null, so the provider does not return every accepted attribute as its own value.
        assertNull(NoolDirectiveAttributeValueProvider { true }.getCustomAttributeValue(button, "text"))
    }
}
