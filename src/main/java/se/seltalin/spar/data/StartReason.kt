/*
 * Start causes, each mapped to a fixed stored string.
 */
package se.seltalin.spar.data

// Sessionens startorsak; [sql] är värdet som lagras.
enum class StartReason(val sql: String) {
    USER("user"),   // startad av användaren
    AUTO("auto"),   // startad automatiskt
}
