/*
 * Declares three JSON POST calls for a Retrofit client. Each call sends the API key as an
 * X-Api-Key header with a request body, and returns a Call whose reply type extends Result, so
 * every reply exposes success and message. Login replies add the user and an access token.
 * updateUser also takes an Authorization header, which UpdateUserRequest.authorizationHeader
 * builds from an access token. Request and reply classes are plain fields, and @SerializedName
 * maps Java names to snake_case JSON keys.
 */
package com.quavaren.registration;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The Aptivada sign-in calls (JSON over Retrofit): login, password reset and account attribute
 * update, with their bodies and replies.
 */
public interface AptivadaService {
    /**
     * The path is relative, so the base URL set on the Retrofit builder decides the host.
     */
    @POST("v1/users/login")
    Call<UserResponse> login(@Header("X-Api-Key") String apiKey, @Body LoginRequest body);

    @POST("v1/users/reset-password")
    Call<ResetPasswordResponse> resetPassword(@Header("X-Api-Key") String apiKey, @Body ResetPasswordRequest body);

    @POST("v1/users/attributes")
    Call<UpdateUserResponse> updateUser(@Header("X-Api-Key") String apiKey, @Header("Authorization") String authorization, @Body UpdateUserRequest body);

    class LoginRequest {
        final String email;
        final String password;
        @SerializedName("account_id") final String accountId;

        public LoginRequest(String email, String password, String accountId) {
            this.email = email;
            this.password = password;
            this.accountId = accountId;
        }
    }

    class ResetPasswordRequest {
        final String email;
        @SerializedName("account_id") final String accountId;

        public ResetPasswordRequest(String email, String accountId) {
            this.email = email;
            this.accountId = accountId;
        }
    }

    class UpdateUserRequest {
        @SerializedName("account_id") final String accountId;
        final Map<String, String> attributes;

        public UpdateUserRequest(String accountId, Map<String, String> attributes) {
            this.accountId = accountId;
            this.attributes = attributes;
        }

        /**
         * Example: access token abc123 gives the header value "Bearer abc123".
         */
        public static String authorizationHeader(String accessToken) {
            return "Bearer " + accessToken;
        }
    }

    /** The success flag and message every reply carries. */
    class Result {
        /**
         * Gson fills this from the reply's success and message keys, and a missing key leaves
         * false or null.
         */
        boolean success;
        String message;

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * These empty subclasses give each call its own reply type while reusing the Result fields.
     */
    class ResetPasswordResponse extends Result {
    }

    class UpdateUserResponse extends Result {
    }

    class UserResponse extends Result {
        User user;
        /**
         * Read from access_token; JwtPayload models the payload part of this token.
         */
        @SerializedName("access_token") String accessToken;

        public User getUser() {
            return user;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    class User {
        String id;
        String email;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }

    /** The payload (second part) of the access token. */
    class JwtPayload {
        /**
         * The payload's user object, read into the same User class as the login reply.
         */
        User user;

        public User getUser() {
            return user;
        }
    }
}
