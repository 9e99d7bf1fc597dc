// Stand-in for the outside com.altatix.process.ProcessSpec: a program and its arguments to run.
package com.altatix.process

import java.nio.file.Path

/** [command] is the program followed by its arguments; [directory] is where it runs (null = here). */
data class ProcessSpec(
    val command: List<String>,
    val directory: Path? = null,
)
