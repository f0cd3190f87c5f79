package com.cleversolutions.ads

/**
 * An ad's size: a width and a height in dp.
 */
class AdSize(val width: Int, val height: Int)
