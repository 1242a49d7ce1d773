/*
 * Pairs a version name with a URL string; equality compares both.
 */
package mz.co.lucas5.contafacil

data class CfUpdateInfo(val versionName: String, val url: String)
