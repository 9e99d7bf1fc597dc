// Stand-in for the outside com.altatix.process.ProcessExecutor: runs a process to its end with a time limit.
package com.altatix.process

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** The exit code and what the process wrote; [outputBytes] is the raw standard output. */
class ProcessResult(val exitCode: Int, val outputBytes: ByteArray, val error: String) {
    val output: String get() = String(outputBytes, Charsets.UTF_8)
}

object ProcessExecutor {
    /**
     * Runs [spec] through [runner] and waits for it. A non-zero exit is returned, not thrown; the
     * process is killed and [java.util.concurrent.TimeoutException] thrown when it outlives [timeout].
     */
    fun execute(runner: ProcessRunner, spec: ProcessSpec, timeout: Duration): ProcessResult {
        val process = runner.start(spec)
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val outReader = thread(isDaemon = true) { process.inputStream.use { it.copyTo(out) } }
        val errReader = thread(isDaemon = true) { process.errorStream.use { it.copyTo(err) } }
        process.outputStream.close()
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw java.util.concurrent.TimeoutException("${runner.describe(spec)} took longer than $timeout")
        }
        outReader.join()
        errReader.join()
        return ProcessResult(process.exitValue(), out.toByteArray(), err.toString(Charsets.UTF_8))
    }
}
