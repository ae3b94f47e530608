/*
 * Hilt module that installs app-wide singletons in SingletonComponent, so every injection point
 * gets one shared instance of each. ApiClient, PhotoDatabase and SecureStorage are built from the
 * application context, while AuthApi is taken from the ApiClient.
 */
package net.selvalin.genyou.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import net.selvalin.genyou.data.api.ApiClient
import net.selvalin.genyou.data.api.AuthApi
import net.selvalin.genyou.data.local.PhotoDatabase
import net.selvalin.genyou.data.local.SecureStorage

/**
 * Dependency injection module for the application
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    
    @Provides
    @Singleton
    fun provideApiClient(
        @ApplicationContext context: Context
    ): ApiClient {
        return ApiClient(context)
    }
    
    @Provides
    @Singleton
    fun provideAuthApi(apiClient: ApiClient): AuthApi {
        // Because AuthApi is read from the injected ApiClient, Hilt creates the singleton
        // ApiClient before the first AuthApi is provided.
        return apiClient.authApi
    }
    
    @Provides
    @Singleton
    fun providePhotoDatabase(
        @ApplicationContext context: Context
    ): PhotoDatabase {
        // The database comes from PhotoDatabase.getDatabase with the application context rather
        // than from a constructor here.
        return PhotoDatabase.getDatabase(context)
    }
    
    @Provides
    @Singleton
    fun provideSecureStorage(
        @ApplicationContext context: Context
    ): SecureStorage {
        return SecureStorage(context)
    }
}
