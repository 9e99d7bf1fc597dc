package com.altatix.workspace

import app.index.ConeSelection
import com.altatix.workspace.cone.ActiveConeManager
import java.nio.file.Path

/**
 * [ActiveConeManager.computeSelection] with its default topology, as a
 * `(Path) -> ConeSelection`.
 */
class InventorySourceFunction(private val manager: ActiveConeManager) : Function1<Path, ConeSelection> {
    /** Typed entry point. */
    fun inventoryFor(repoRoot: Path): ConeSelection = manager.computeSelection(repoRoot)

    /** Overrides [Function1]'s `invoke`. */
    override fun invoke(repoRoot: Path): ConeSelection = inventoryFor(repoRoot)
}
