/*
 * Global switch for verbose and debug log lines; off by default.
 */
package com.cleversolutions.internal.mediation

/**
 * Turns on the verbose and debug log lines.
 */
object DebugConfig {
    var isDebugMode = false
}
