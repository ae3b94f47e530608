package net.selvalin.genyou.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Room entity for storing signed photos locally
 */
@Entity(tableName = "signed_photos")
data class SignedPhotoEntity(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val photoPath: String,
    val photoHash: String,
    val signature: String,
    val metadata: String,
    val timestamp: Long,
    val deviceId: String,
    val sequenceNumber: Long,
    val verified: Boolean = false,
    val trustScore: Double = 0.0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
