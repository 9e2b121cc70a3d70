/*
 * Formats process exit data as JSON: the reasons table turns an exit reason code into a name, and
 * buildExitRecord packs one observation into a flat object with snake_case keys.
 */
package com.renrania.app

import org.json.JSONObject

/**
 * Builds the process exit records that MainActivity.queryProcessEvidence reports.
 */
object ProcessEvidence {
    /**
     * Names of the ApplicationExitInfo reason codes 0 to 16, indexed by code.
     */
    val reasons = arrayOf(
        "unknown", "exit_self", "signaled", "low_memory", "crash", "crash_native", "anr",
        "initialization_failure", "permission_change", "excessive_resource_usage", "user_requested",
        "user_stopped", "dependency_died", "other", "freezer", "package_state_change", "package_updated",
    )

    /**
     * Each put returns the same JSONObject, so the chain builds a single object; the values are
     * stored as passed, with no range or null checks.
     */
    fun buildExitRecord(
        observedAtMs: Long,
        status: String,
        reason: String,
        exitedAtMs: Long,
        scope: String,
        exitCount: Int,
    ): JSONObject = JSONObject()
        .put("observed_at_ms", observedAtMs)
        .put("status", status)
        .put("reason", reason)
        .put("exited_at_ms", exitedAtMs)
        .put("scope", scope)
        .put("exit_count", exitCount)
}
