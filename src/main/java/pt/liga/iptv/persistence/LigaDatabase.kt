/*
 * Abstract Room database type whose only exposed entry point is the LigaDao accessor.
 */
package pt.liga.iptv.persistence

import androidx.room.RoomDatabase

abstract class LigaDatabase : RoomDatabase() {
    abstract fun dao(): LigaDao
}
