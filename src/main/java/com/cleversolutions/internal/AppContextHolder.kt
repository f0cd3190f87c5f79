/*
 * Keeps the application context in one lateinit field that must be set before its first read.
 */
package com.cleversolutions.internal

import android.content.Context

/**
 * Holds the application's context; the library's caller sets [app]'s context once.
 */
object AppContextHolder {
    val app = App()

    class App {
        lateinit var context: Context
    }
}
