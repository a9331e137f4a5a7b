/*
 * Declares an IllegalStateException subtype that carries only a message.
 */
package se.seltalin.spar.data

class RefusedException(message: String) : IllegalStateException(message)
