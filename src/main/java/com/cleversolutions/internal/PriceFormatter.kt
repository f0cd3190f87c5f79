/*
 * Writes a CPM with four decimals and a USD suffix, e.g. 1.0000 USD.
 */
package com.cleversolutions.internal

import java.util.Locale

/**
 * Writes a CPM for log lines.
 */
object PriceFormatter {
    fun format(cpm: Double): String = String.format(Locale.US, "%.4f USD", cpm)
}
