// Stand-in for the outside com.altatix.process.ProcessRunner: starts real processes with ProcessBuilder.
package com.altatix.process

/** Starts the program of a [ProcessSpec]; standard error is kept apart from the output. */
open class ProcessRunner {
    open fun start(spec: ProcessSpec): Process =
        ProcessBuilder(spec.command)
            .apply { spec.directory?.let { directory(it.toFile()) } }
            .start()

    /** Where the spec runs, for messages. */
    fun describe(spec: ProcessSpec): String =
        spec.command.joinToString(" ") + (spec.directory?.let { " in $it" } ?: "")
}
