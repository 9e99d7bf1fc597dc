// Stand-in for the outside client's JSON helper: one shared Jackson 3 mapper that knows Kotlin data classes.
package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

object Json {
    /** Reads and writes Kotlin data classes (constructor defaults apply); nulls are written out. */
    val mapper: ObjectMapper = jacksonObjectMapper()

    /** [value] as one line of JSON. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
