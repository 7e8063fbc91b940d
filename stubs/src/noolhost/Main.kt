// Example host runner (stand-in for the IDE): `noolhost.MainKt <project-folder> <job> [arguments]`.
// Loads the plug-in from plugin.xml, opens the project folder, and runs one job (see README.md).
package noolhost

import com.intellij.openapi.project.Project
import java.io.File
import kotlin.system.exitProcess

/** A job the runner can drive: arguments after the job name in, printed result out. */
typealias HostJob = (project: Project, arguments: List<String>) -> String

fun main(args: Array<String>) {
    val jobs = localJobs + serverJobs + riderJobs + editorJobs + navigationJobs
    if (args.size < 2 || args[1] !in jobs) {
        System.err.println("usage: <project-folder> <job> [arguments]; jobs: ${jobs.keys.sorted().joinToString(" ")}")
        exitProcess(2)
    }
    val project = NoolHost.openProject(File(args[0]))
    try {
        println(jobs.getValue(args[1])(project, args.drop(2)))
    } finally {
        project.dispose()
    }
    exitProcess(0)
}
