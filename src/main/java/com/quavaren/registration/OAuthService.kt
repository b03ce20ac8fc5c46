/*
 * Retrofit interface for an OAuth token endpoint whose URL is passed with each call through @Url.
 * Both suspend functions post form-encoded fields and return the raw Response, so callers can read
 * the HTTP status and TokenResponse's error fields. Client credentials go either in a Basic
 * Authorization header or as client_id, and both parameters are nullable because Retrofit leaves
 * out null headers and fields.
 */
package com.quavaren.registration

import com.google.gson.annotations.SerializedName
import okhttp3.Credentials
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/** The OAuth token endpoint: the code exchange and the refresh, as form posts. */
interface OAuthService {
    @FormUrlEncoded
    @POST
    suspend fun getToken(
        @Url url: String,
        @Header("Authorization") auth: String?,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grant_type: String,
        @Field("redirect_uri") redirect_uri: String,
        @Field("code") code: String?,
        @Field("code_verifier") code_verifier: String?,
    ): Response<TokenResponse>

    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
        @Url url: String,
        @Header("Authorization") auth: String?,
        @Field("client_id") clientId: String?,
        @Field("grant_type") grant_type: String,
        @Field("refresh_token") refresh_token: String?,
    ): Response<TokenResponse>

    /**
     * Every field is nullable: a success reply fills the token fields, and an error reply fills
     * error and error_description.
     */
    data class TokenResponse(
        @SerializedName("access_token") val accessToken: String?,
        @SerializedName("token_type") val tokenType: String?,
        @SerializedName("expires_in") val expiresIn: Long?,
        @SerializedName("refresh_token") val refreshToken: String?,
        @SerializedName("scope") val scope: String?,
        @SerializedName("id_token") val idToken: String?,
        @SerializedName("error") val error: String?,
        @SerializedName("error_description") val errorDescription: String?,
    )

    companion object {
        /** HTTP Basic client authentication. */
        fun buildClientAuth(clientId: String, clientSecret: String?): String =
            Credentials.basic(clientId, clientSecret.orEmpty())
    }
}
