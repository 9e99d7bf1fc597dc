package com.altatix.workspace

import java.nio.file.Path

/**
 * What a cached file tree reflects: the folder, the change-feed [position], the writes recorded
 * since ([writes]) and the resets ([epoch]).
 */
data class FileTreeKey(val root: Path, val position: Long, val writes: Long, val epoch: Long)
