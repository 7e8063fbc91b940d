// Example host runner (stand-in for the IDE): the local jobs it drives, by name.
package noolhost

val localJobs: Map<String, HostJob> = mapOf()
