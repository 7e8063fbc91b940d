// Example host runner (stand-in for the IDE): the rider jobs it drives, by name.
package noolhost

val riderJobs: Map<String, HostJob> = mapOf()
