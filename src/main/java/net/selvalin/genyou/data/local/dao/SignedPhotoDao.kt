/*
 * Room data access for the signed_photos table. The queries that return Flow emit a fresh list
 * whenever the table changes. The suspend queries return a single snapshot and must be called from
 * a coroutine. Writes key on the String id: inserts overwrite any row with the same id, while
 * updates and deletes match rows by id.
 */
package net.selvalin.genyou.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import net.selvalin.genyou.data.local.entities.SignedPhotoEntity

/**
 * Data Access Object for SignedPhotoEntity
 */
@Dao
interface SignedPhotoDao {
    
    /**
     * Rows come newest first by timestamp, so the first element of each emitted list is the latest
     * photo.
     */
    @Query("SELECT * FROM signed_photos ORDER BY timestamp DESC")
    fun getAllPhotos(): Flow<List<SignedPhotoEntity>>
    
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM signed_photos WHERE id = :id")
    suspend fun getPhotoById(id: String): SignedPhotoEntity?
    
    @Query("SELECT * FROM signed_photos WHERE sequenceNumber = :sequenceNumber")
    suspend fun getPhotoBySequenceNumber(sequenceNumber: Long): SignedPhotoEntity?
    
    @Query("SELECT * FROM signed_photos WHERE verified = :verified ORDER BY timestamp DESC")
    fun getPhotosByVerificationStatus(verified: Boolean): Flow<List<SignedPhotoEntity>>
    
    @Query("SELECT * FROM signed_photos WHERE deviceId = :deviceId ORDER BY timestamp DESC")
    fun getPhotosByDevice(deviceId: String): Flow<List<SignedPhotoEntity>>
    
    /**
     * BETWEEN includes both bounds, so a photo stamped exactly at startTime or endTime is
     * returned; if startTime is greater than endTime the list is empty.
     */
    @Query("SELECT * FROM signed_photos WHERE timestamp BETWEEN :startTime AND :endTime ORDER BY timestamp DESC")
    suspend fun getPhotosByTimeRange(startTime: Long, endTime: Long): List<SignedPhotoEntity>
    
    /**
     * A row with only one of latitude or longitude set is left out.
     */
    @Query("SELECT * FROM signed_photos WHERE latitude IS NOT NULL AND longitude IS NOT NULL ORDER BY timestamp DESC")
    fun getPhotosWithLocation(): Flow<List<SignedPhotoEntity>>
    
    /**
     * With REPLACE, inserting an entity whose id already exists overwrites the stored row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhoto(photo: SignedPhotoEntity)
    
    /**
     * The same replace rule applies to each element of the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhotos(photos: List<SignedPhotoEntity>)
    
    @Update
    suspend fun updatePhoto(photo: SignedPhotoEntity)
    
    @Delete
    suspend fun deletePhoto(photo: SignedPhotoEntity)
    
    @Query("DELETE FROM signed_photos WHERE id = :id")
    suspend fun deletePhotoById(id: String)
    
    @Query("DELETE FROM signed_photos")
    suspend fun deleteAllPhotos()
    
    @Query("SELECT COUNT(*) FROM signed_photos")
    suspend fun getPhotoCount(): Int
    
    /**
     * SQLite stores the Boolean verified as an integer, so 1 selects rows where verified is true.
     */
    @Query("SELECT COUNT(*) FROM signed_photos WHERE verified = 1")
    suspend fun getVerifiedPhotoCount(): Int
    
    /**
     * Only verified, trustScore and updatedAt change; the caller supplies updatedAt, and an
     * unknown id changes no row.
     */
    @Query("UPDATE signed_photos SET verified = :verified, trustScore = :trustScore, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateVerificationStatus(id: String, verified: Boolean, trustScore: Double, updatedAt: Long)
}
