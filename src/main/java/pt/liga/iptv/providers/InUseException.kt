package pt.liga.iptv.providers

import java.io.IOException

/**
 * The provider refused a *new* session because an equivalent one is already
 * active (a concurrent-connection/session limit).
 */
class InUseException : IOException("session-in-use")
