/*
 * Connects the registration feature to the Aptivada user API: it builds a Retrofit service,
 * restores a saved login from private preferences, and drives the login and loyalty fragments. The
 * constructor restores accessToken, id and email, which isLoggedIn, processWebLink and
 * startSession then read. Responses arrive through the main-thread handler, so the callback
 * classes change this object's fields and fragments directly. saveUser stores a new login,
 * closeLogin removes the login fragment and tells the provider, and endSession cancels any pending
 * user or reset-password call.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quavaren.wallaby.WallabyCommonApplication;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.sagacom.lazer1033.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AptivadaClient extends RegistrationClient {
    static final String TAG = "AptivadaClient";
    /**
     * Preference keys: AT holds the access token, EM the email and ID the user id. saveUser writes
     * all three together and the constructor reads them back.
     */
    private final static String AT = "at";
    private final static String EM = "em";
    private final static String ID = "id";

    /**
     * Bound to the main looper and used as Retrofit's callback executor, so response handlers may
     * touch views and fragments.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final String apiKey;
    public final String accountId;
    public final String regAttributeKey;
    public final String regAttributeValue;
    public final boolean shouldShowOnLaunch;
    public final AptivadaService service;
    public final ArrayList<String> domains;
    public final ProgressDialogFragment loading;
    public final SharedPreferences sharedPreferences;

    @Nullable
    public String accessToken;

    @Nullable
    public String id;

    @Nullable
    public String email;

    @Nullable
    public AptivadaLoginFragment loginFragment;

    @Nullable
    public AptivadaLoyaltyFragment loyaltyFragment;

    public int loginFragmentContainerId;

    /**
     * Set by the first startSession, so the restore and reminder logic runs once per client. Later
     * calls only report a started session.
     */
    public boolean didStartSession;

    @Nullable
    public Call<AptivadaService.UserResponse> userCall;

    @Nullable
    public Call<AptivadaService.ResetPasswordResponse> resetPasswordCall;

    public AptivadaClient(AppCompatActivity context, RegistrationFeatureProvider provider, Registration feature,
                   @NonNull String apiKey,
                   @NonNull String accountId,
                   @Nullable String regAttributeKey,
                   @Nullable String regAttributeValue,
                   @Nullable ArrayList<String> domains,
                   boolean shouldShowOnLaunch, @Nullable String baseUrl) {
        super(context, provider, feature);

        Log.d(TAG, "accountId = " + accountId);

        this.apiKey = apiKey;
        this.accountId = accountId;

        this.regAttributeKey = regAttributeKey;
        this.regAttributeValue = regAttributeValue;

        this.domains = domains;
        this.shouldShowOnLaunch = shouldShowOnLaunch;

        // Reuses the application's shared OkHttpClient when there is one, otherwise builds a
        // default client.
        OkHttpClient client;
        if (context.getApplication() instanceof WallabyCommonApplication) {
            client = ((WallabyCommonApplication)context.getApplication()).getOkHttpClient();
        } else {
            client = new OkHttpClient.Builder().build();
        }

        // A null baseUrl falls back to the public API host.
        Retrofit aptivadaRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl != null ? baseUrl : "https://api.aptivada.com/")
                .client(client).callbackExecutor(handler::post)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        service = aptivadaRetrofit.create(AptivadaService.class);

        // A single progress dialog is shared by the login and reset flows, so callers check
        // isAdded before showing or dismissing it.
        loading = ProgressDialogFragment.newInstance();
        loading.setIndeterminate();
        loading.setCancelable();

        sharedPreferences = context.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE);

        accessToken = sharedPreferences.getString(AT, null);
        if (accessToken != null) {
            id = sharedPreferences.getString(ID, null);
            email = sharedPreferences.getString(EM, "");

            // When no id was stored, it is taken from the token. It is written back only if
            // non-empty, so a failed extraction is tried again on the next launch.
            if (id == null || id.isEmpty()) {
                id = idFromAccessToken(accessToken);
                Log.d(TAG, "id was missing but extracted from access token as " + id);

                if (id != null && !id.isEmpty()) {
                    sharedPreferences.edit().putString(ID, id).apply();
                }
            }
        }
    }

    @Override
    @Nullable
    public final Fragment getLoyaltyFragment() {
        loyaltyFragment = new AptivadaLoyaltyFragment();
        loyaltyFragment.aptivadaClient = this;
        return loyaltyFragment;
    }

    @Override
    public final boolean isLoggedIn() {
        return accessToken != null;
    }

    @Override
    public final boolean onBackPressed() {
        if (loginFragment != null) {
            // Step back through the login views before closing the login
            switch (loginFragment.view.getDisplayedChild()) {
                case 2:
                    loginFragment.view.setDisplayedChild(1);
                    return true;
                case 1:
                    if (loginFragment.initialFlip != 1) {
                        loginFragment.view.setDisplayedChild(0);
                        return true;
                    }
                    break;
            }
            if (loginFragment.initialFlip == 0) {
                return false;
            }
            closeLogin();
            return true;
        }

        return false;
    }

    @Override
    public final void startSession() {
        Log.d(TAG, "startSession " + (didStartSession ? "already started" : "first time"));

        loginFragmentContainerId = R.id.mainFullscreenContent;

        if (!didStartSession) {
            didStartSession = true;
            if(accessToken != null) {
                updateCurrentUserView();
                provider.onSessionStarted(false);
            } else {
                // When "re" was never saved it reads as 0, the epoch, which is before any noon, so
                // a first launch with shouldShowOnLaunch asks for login. Example: stored yesterday
                // 18:00 gives show; stored today 13:00 is not before noon today, so it stays
                // hidden.
                Calendar reminderCal = Calendar.getInstance();
                reminderCal.setTimeInMillis(sharedPreferences.getLong("re", 0));
                boolean shouldShowAsNeeded = false;
                if (shouldShowOnLaunch) {
                    // Show when the stored reminder time is before 12 o'clock today
                    Calendar showAfterCal = Calendar.getInstance();
                    showAfterCal.set(Calendar.HOUR_OF_DAY, 12);
                    showAfterCal.set(Calendar.MINUTE, 0);
                    showAfterCal.set(Calendar.SECOND, 0);
                    showAfterCal.set(Calendar.MILLISECOND, 0);
                    shouldShowAsNeeded = reminderCal.before(showAfterCal);
                }
                provider.onSessionStarted(shouldShowAsNeeded);
            }
        } else {
            provider.onSessionStarted(false);
        }
    }

    @Override
    public final void endSession() {
        if (userCall != null) {
            userCall.cancel();
            userCall = null;
        }
        if (resetPasswordCall != null) {
            resetPasswordCall.cancel();
            resetPasswordCall = null;
        }
    }

    @Override
    public final String processWebLink(final String url) {
        if (domains != null) {
            Uri link = Uri.parse(url);
            String hostname = link.getHost();
            if (hostname != null) {
                hostname = hostname.toLowerCase(Locale.US);
                for (String domain : domains) {
                    if (hostname.contains(domain)) {
                        if (id != null) {
                            Uri.Builder builder = link.buildUpon();
                            builder.appendQueryParameter("aptivada_user_id", id);
                            return builder.build().toString();
                        } else {
                            // Remaining stream plays sent as a letter starting at 'a'; -1 adds nothing
                            int remainingPlays = -1;
                            if (!isLoggedIn() && feature.streamLimited) {
                                // Reads the base class's preferences, not the AptivadaPrefs file
                                // opened here.
                                remainingPlays = feature.streamLimitSettings.maxCount - super.sharedPreferences.getInt("stream_plays", 0);
                            }
                            if (remainingPlays >= 0) {
                                Uri.Builder builder = link.buildUpon();
                                String param = String.valueOf((char)(remainingPlays + 'a'));
                                builder.appendQueryParameter("app_user_type", param);
                                return builder.build().toString();
                            }
                        }
                        break;
                    }
                }
            }
        }
        return url;
    }

    @Override
    public final void showWelcome() {
        loginFragment = new AptivadaLoginFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt(AptivadaLoginFragment.START_WITH, 0);
        loginFragment.setArguments(bundle);
        loginFragment.aptivadaClient = this;

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.mainFullscreenContent, loginFragment, null);
        ft.commitAllowingStateLoss();

        provider.loginStarted();
    }

    /**
     * Updates the fields and the three preference keys together. apply writes in the background,
     * but the fields are usable at once, so isLoggedIn is true right after. A null or empty userId
     * takes the id from the token, which may itself be null.
     */
    void saveUser(@Nullable String userId, String email, String accessToken) {
        id = userId == null || userId.isEmpty() ? idFromAccessToken(accessToken) : userId;
        this.email = email;
        this.accessToken = accessToken;
        sharedPreferences.edit()
                .putString(ID, id)
                .putString(EM, email)
                .putString(AT, accessToken)
                .apply();
    }

    /**
     * Does nothing until the loyalty fragment exists and has created its email view.
     */
    public final void updateCurrentUserView() {
        if (loyaltyFragment != null) {
            TextView emailView = loyaltyFragment.email;
            if (emailView != null) {
                emailView.setText(email);
                loyaltyFragment.showLoggedIn(true);
            }
        }
    }

    /**
     * provider.loginFinished is called even when no login fragment was shown.
     */
    public final void closeLogin() {
        Log.d(TAG, "closeLogin " + (loginFragment != null ? "had login fragment" : ""));
        if (loginFragment != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(loginFragment);
            ft.commitAllowingStateLoss();

            loginFragment = null;
        }

        provider.loginFinished();
    }

    /**
     * Reads the second dot-separated part as URL-safe Base64 JSON and returns its user id.
     * Example: "h.p.s" decodes "p". A token with no dot, bad JSON or a payload with no user gives
     * null.
     */
    @Nullable
    public static String idFromAccessToken(@NonNull String accessToken) {
        String[] components = accessToken.split("\\.");
        Gson gson = new Gson();

        // we need the second component
        if (components.length > 1) {
            byte[] padded = android.util.Base64.decode(components[1], android.util.Base64.URL_SAFE);
            String jsonString = new String(padded, StandardCharsets.UTF_8);
            try {
                AptivadaService.JwtPayload jwtPayload = gson.fromJson(jsonString, AptivadaService.JwtPayload.class);
                if (jwtPayload != null && jwtPayload.getUser() != null) {
                    return jwtPayload.getUser().getId();
                }
            } catch (JsonSyntaxException ignored) {
            }
        }

        return null;
    }

    /**
     * Posted to handler by the reset flow: it dismisses the shared progress dialog, then shows the
     * alert.
     */
    public class ShowDialogFragmentRunnable implements Runnable {
        public final AlertDialogFragment dialogFragment;

        public ShowDialogFragmentRunnable(AlertDialogFragment dialogFragment) {
            this.dialogFragment = dialogFragment;

        }

        @Override
        public final void run() {
            loading.dismissAllowingStateLoss();
            FragmentManager fm = activity.getSupportFragmentManager();
            dialogFragment.show(fm, "alert");
        }
    }
}
