/*
 * Room database with a single signed-photo table, reached through one lazily built instance for
 * the whole process. getDatabase reads the volatile INSTANCE without locking, and only on a miss
 * locks the companion and checks again, so concurrent first callers end up sharing one database.
 */
package net.selvalin.genyou.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import net.selvalin.genyou.data.local.dao.SignedPhotoDao
import net.selvalin.genyou.data.local.entities.SignedPhotoEntity
import net.selvalin.genyou.utils.Constants

/**
 * Room database holding locally signed photos
 */
@Database(
    entities = [SignedPhotoEntity::class],
    version = Constants.DATABASE_VERSION,
    exportSchema = false
)
abstract class PhotoDatabase : RoomDatabase() {
    abstract fun signedPhotoDao(): SignedPhotoDao

    companion object {
        @Volatile
        private var INSTANCE: PhotoDatabase? = null

        fun getDatabase(context: Context): PhotoDatabase {
            return INSTANCE ?: synchronized(this) {
                // Built from the application context so the singleton never holds a passed
                // Activity. When Constants.DATABASE_VERSION changes without a migration, Room
                // drops and recreates the table, and stored rows are lost.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PhotoDatabase::class.java,
                    Constants.DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
