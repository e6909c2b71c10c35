/*
 * Matches data origins against one fixed package; an aggregate passes only when it is non-empty
 * and every origin matches.
 */
package cn.jalretec.healthbridge

object OuraSource {
    const val PACKAGE = "com.ouraring.oura"
    fun accepts(packageName: String): Boolean = packageName == PACKAGE
    fun acceptsAggregate(origins: Collection<String>): Boolean =
        origins.isNotEmpty() && origins.all(::accepts)
}
