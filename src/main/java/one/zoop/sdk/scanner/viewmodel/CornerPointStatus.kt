/*
 * Enumerates five status values for corner point detection, with no behavior attached.
 */
package one.zoop.sdk.scanner.viewmodel

enum class CornerPointStatus {
    FINDING,
    DETECTED,
    CAPTURING,
    LOW_CONF_SCORE,
    NOT_FOUND,
}
