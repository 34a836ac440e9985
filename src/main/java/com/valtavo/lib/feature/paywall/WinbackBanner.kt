/*
 * Declares an object with no members.
 */
package com.valtavo.lib.feature.paywall

object WinbackBanner
