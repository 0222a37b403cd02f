/*
 * Pairs an organisation identifier with a flag that selects sandbox mode.
 */
package one.zoop.sdk.scanner.utils

data class OrgDetails(
    val orgPid: String,
    val isSandbox: Boolean
)
