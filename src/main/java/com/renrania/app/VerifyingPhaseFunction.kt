/*
 * Reports true once the export's lifecycle phase is no longer VERIFYING.
 */
package com.renrania.app

import com.renrania.app.MainActivity.Companion.ActiveExport

internal class VerifyingPhaseFunction(
    private val active: ActiveExport
) : () -> Boolean {
    override fun invoke(): Boolean = active.lifecycle.getPhase() != CompressionLifecycle.Phase.VERIFYING
}
