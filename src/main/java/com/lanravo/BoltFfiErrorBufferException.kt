/*
 * Thrown by the native side when a call fails; its bytes are a wire-encoded RecognizerError.
 */
package com.lanravo

internal class BoltFfiErrorBufferException(val bytes: ByteArray) : RuntimeException()
