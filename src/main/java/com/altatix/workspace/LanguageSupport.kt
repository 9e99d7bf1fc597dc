package com.altatix.workspace

import com.altatix.sourceparser.Language

/** Which languages the source parser can read. */
internal object LanguageSupport {
    /** The ids among [languageIds] that no parser reads, each with the message to show. */
    fun missingDependencies(languageIds: List<String>): Map<String, String> =
        languageIds
            .filter { Language.forName(it) == null }
            .associateWith { "No parser for $it is available." }
}
