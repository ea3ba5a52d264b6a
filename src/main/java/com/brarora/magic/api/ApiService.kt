/*
 * Declares the Retrofit endpoints the app calls, all as suspend functions. Kid calls identify the
 * kid with the X-Kid-Id and X-Kid-Pin header pair on each request. Parent game settings calls take
 * a caller-built Authorization header. The two login calls and ping send no auth headers.
 */
package com.brarora.magic.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/parent/login/")
    suspend fun parentLogin(@Body request: ParentLoginRequest): ParentLoginResponse

    @POST("api/kids/login/")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * Retrofit skips null query values, so passing no date leaves the parameter out of the URL.
     */
    @GET("api/kids/dashboard/")
    suspend fun getDashboard(
        @Header("X-Kid-Id") kidId: String,
        @Header("X-Kid-Pin") kidPin: String,
        @Query("date") date: String? = null
    ): DashboardResponse

    /**
     * The assignment id goes into the path, and this call sends no request body.
     */
    @POST("api/tasks/toggle/{assignment_id}/")
    suspend fun toggleTask(
        @Path("assignment_id") assignmentId: Int,
        @Header("X-Kid-Id") kidId: String,
        @Header("X-Kid-Pin") kidPin: String
    ): ToggleResponse

    @POST("api/games/score/")
    suspend fun saveGameScore(
        @Body request: GameScoreRequest,
        @Header("X-Kid-Id") kidId: String,
        @Header("X-Kid-Pin") kidPin: String
    ): GameScoreResponse

    @GET("api/parent/games/settings/")
    suspend fun getParentGameSettings(@Header("Authorization") authHeader: String): GameSettingsResponse

    /**
     * The save call reuses ToggleResponse as its reply type.
     */
    @POST("api/parent/games/settings/")
    suspend fun saveParentGameSettings(
        @Header("Authorization") authHeader: String,
        @Body request: GameSettingsRequest
    ): ToggleResponse

    @GET("api/kids/game-config/{game_id}/")
    suspend fun getKidGameConfig(
        @Path("game_id") gameId: String,
        @Header("X-Kid-Id") kidId: String,
        @Header("X-Kid-Pin") kidPin: String
    ): KidGameConfigResponse

    @GET("api/ping/")
    suspend fun ping(): PingResponse
}
