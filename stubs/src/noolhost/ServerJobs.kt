// Example host runner (stand-in for the IDE): the server jobs it drives, by name.
package noolhost

val serverJobs: Map<String, HostJob> = mapOf()
