// Stand-in for the outside com.altatix.sqlite database handle: one SQLite file, handed on to sqlite-jdbc.
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet

/** One connection to a database file; calls are serialized, [transaction] groups writes. */
class SqliteDatabase private constructor(private val connection: Connection) : AutoCloseable {

    fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> = synchronized(this) {
        connection.prepareStatement(sql).use { st ->
            bind(st, args)
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
        }
    }

    fun update(sql: String, vararg args: Any?): Int = synchronized(this) {
        connection.prepareStatement(sql).use { st -> bind(st, args); st.executeUpdate() }
    }

    /** Runs [sql] once per argument list, in one statement. */
    fun batch(sql: String, rows: Iterable<List<Any?>>) = synchronized(this) {
        connection.prepareStatement(sql).use { st ->
            for (r in rows) { bind(st, r.toTypedArray()); st.addBatch() }
            st.executeBatch()
        }
    }

    fun <T> transaction(block: () -> T): T = synchronized(this) {
        connection.autoCommit = false
        try {
            block().also { connection.commit() }
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    private fun bind(st: PreparedStatement, args: Array<out Any?>) {
        args.forEachIndexed { i, v ->
            when (v) {
                is Boolean -> st.setInt(i + 1, if (v) 1 else 0)
                else -> st.setObject(i + 1, v)
            }
        }
    }

    override fun close() = synchronized(this) { connection.close() }

    companion object {
        /** Opens (creating if needed) the database at [file], in WAL mode. */
        fun open(file: Path): SqliteDatabase {
            file.parent?.let { Files.createDirectories(it) }
            val connection = DriverManager.getConnection("jdbc:sqlite:${file.toAbsolutePath()}")
            connection.createStatement().use {
                it.execute("PRAGMA journal_mode=WAL")
                it.execute("PRAGMA synchronous=NORMAL")
                it.execute("PRAGMA busy_timeout=5000")
            }
            return SqliteDatabase(connection)
        }
    }
}
