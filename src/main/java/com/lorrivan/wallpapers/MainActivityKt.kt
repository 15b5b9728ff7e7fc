@file:JvmName("MainActivityKt")

package com.lorrivan.wallpapers

/**
 * Reset to 0 in MainActivity.onCreate.
 */
var adsCounter = 0

/**
 * Overwritten from the ads_region resource in MainActivity.onCreate.
 */
var adsRegion = 1
