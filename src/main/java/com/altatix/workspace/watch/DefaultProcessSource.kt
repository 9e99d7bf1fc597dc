/*
 * Reports running processes with executable, command line and CPU time, plus each one's working
 * folder, for DefaultAgentWatcher. linux is decided once per instance from /proc/self. On Linux
 * listFromProc and cpuNanos read each process's cmdline, exe and stat entries. Other systems list
 * through ProcessHandle, and only macOS asks lsof for working folders, in one call for all pids.
 * Failures reading /proc or running lsof degrade to a skipped process, a null folder or zero CPU.
 */
package com.altatix.workspace.watch

import com.altatix.process.ProcessExecutor
import com.altatix.process.ProcessRunner
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * Lists running processes for [DefaultAgentWatcher]. On Linux it reads `/proc`; elsewhere it uses
 * [ProcessHandle], and the working folders come from `lsof` on macOS.
 */
class DefaultProcessSource : DefaultAgentWatcher.ProcessSource {
    private val proc = Path.of("/proc")
    private val linux = Files.isDirectory(proc.resolve("self"))

    override fun listProcesses(): List<DefaultAgentWatcher.Proc> =
        if (linux) listFromProc() else listFromHandles()

    override fun cwdByPid(pids: List<Long>): Map<Long, Path?> =
        when {
            linux -> pids.associateWith { pid ->
                runCatching {
                    val link = Files.readSymbolicLink(proc.resolve(pid.toString()).resolve("cwd")).toString()
                    // Linux appends " (deleted)" to the link when the folder has been removed, so
                    // it is cut off; an unreadable link, such as for an exited process, gives
                    // null.
                    Path.of(link.removeSuffix(" (deleted)"))
                }.getOrNull()
            }
            isMac() -> cwdFromLsof(pids)
            else -> pids.associateWith { null }
        }

    private fun listFromProc(): List<DefaultAgentWatcher.Proc> {
        val ticks = clockTicks
        val out = ArrayList<DefaultAgentWatcher.Proc>()
        val dirs = runCatching { Files.list(proc).use { s -> s.toList() } }.getOrDefault(emptyList())
        for (dir in dirs) {
            val pid = dir.fileName.toString().toLongOrNull() ?: continue
            val argv = runCatching { Files.readAllBytes(dir.resolve("cmdline")) }.getOrNull() ?: continue
            // An empty cmdline is skipped; the exe link is tried only when cmdline holds nothing
            // but NUL separators.
            if (argv.isEmpty()) continue
            val parts = String(argv, Charsets.UTF_8).split('\u0000').filter { it.isNotEmpty() }
            val exe = parts.firstOrNull()
                ?: runCatching { Files.readSymbolicLink(dir.resolve("exe")).toString() }.getOrNull()
                ?: continue
            val cpu = runCatching { cpuNanos(Files.readString(dir.resolve("stat")), ticks) }.getOrDefault(0L)
            out.add(DefaultAgentWatcher.Proc(pid, exe, parts.joinToString(" "), cpu))
        }
        return out
    }

    /** utime + stime (fields 14 and 15, counted after the parenthesised command name) in nanoseconds. */
    private fun cpuNanos(stat: String, ticks: Long): Long {
        // Split after the last ')' because the parenthesised command name may itself contain
        // spaces or ')'.
        val fields = stat.substringAfterLast(')').trim().split(' ')
        // fields[0] is field 3 (state), so utime (14) and stime (15) are at 11 and 12.
        val total = fields[11].toLong() + fields[12].toLong()
        // Example: 250 ticks at 100 ticks a second gives 250 × 1e9 / 100 = 2.5e9 ns.
        return total * 1_000_000_000L / ticks
    }

    private fun listFromHandles(): List<DefaultAgentWatcher.Proc> =
        ProcessHandle.allProcesses().toList().mapNotNull { handle ->
            val info = handle.info()
            val exe = info.command().orElse(null) ?: return@mapNotNull null
            val args = (listOf(exe) + info.arguments().map { it.toList() }.orElse(emptyList())).joinToString(" ")
            DefaultAgentWatcher.Proc(handle.pid(), exe, args, info.totalCpuDuration().map { it.toNanos() }.orElse(0L))
        }

    private fun cwdFromLsof(pids: List<Long>): Map<Long, Path?> {
        val found = HashMap<Long, Path?>()
        runCatching {
            val result = ProcessExecutor.execute(
                ProcessRunner(),
                ProcessSpec(listOf("lsof", "-a", "-d", "cwd", "-p", pids.joinToString(","), "-Fn")),
                timeout = 10.seconds,
            )
            var pid: Long? = null
            result.output.lines().forEach { line ->
                when {
                    line.startsWith("p") -> pid = line.substring(1).toLongOrNull()
                    line.startsWith("n") -> pid?.let { found[it] = Path.of(line.substring(1)) }
                }
            }
        }
        // Pids lsof did not report, or all of them when the run failed, map to null.
        return pids.associateWith { found[it] }
    }

    private fun isMac(): Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("mac")

    private companion object {
        /** CLK_TCK; Linux reports CPU times in these ticks, 100 a second on every common build. */
        val clockTicks: Long = runCatching {
            // Runs once when the companion loads; a failure or non-numeric output falls back to
            // 100.
            ProcessExecutor.execute(ProcessRunner(), ProcessSpec(listOf("getconf", "CLK_TCK")), timeout = 3.seconds)
                .output.trim().toLong()
        }.getOrDefault(100L)
    }
}
