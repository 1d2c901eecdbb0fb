/*
 * Logs a user out through an identity provider's end session endpoint with AppAuth, acting as the
 * custom handler of the generic OAuth2 Capacitor plugin. logout reads the logout URL, post-logout
 * redirect and id token from the plugin call, builds an EndSessionRequest from them and launches
 * the browser intent AppAuth creates for it. getAccessToken always reports an error, so the
 * handler serves logout only. Every failure rejects the call and returns false.
 */
package nz.co.galsavex.android.news.oauth2

import android.app.Activity
import android.net.Uri
import android.util.Log
import com.getcapacitor.PluginCall
import com.getcapacitor.community.genericoauth2.handler.AccessTokenCallback
import com.getcapacitor.community.genericoauth2.handler.OAuth2CustomHandler
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.EndSessionRequest

/**
 * Custom OAuth2 Handler for handling logout.
 * This custom handler uses AppAuth's end session endpoint to log users out,
 * opening the `logoutUrl` in the browser with the id token as a hint and the
 * `androidPostLogoutRedirectUrl` as the post-logout redirect.
 */
class StuffOAuth2LogoutHandler : OAuth2CustomHandler {
    companion object {
        const val TAG = "StuffOAuth2LogoutHandler"
    }

    override fun getAccessToken(activity: Activity, pluginCall: PluginCall, callback: AccessTokenCallback) {
        // We don't need to get new access tokens with this implementation.
        callback.onError(Exception("Login not supported by this handler"))
    }

    override fun logout(activity: Activity, pluginCall: PluginCall): Boolean {
        val logoutUrl: String? = pluginCall.getString("logoutUrl")
        val postLogoutRedirectUrl: String? = pluginCall.getString("androidPostLogoutRedirectUrl")
        val idToken: String? = pluginCall.getString("id_token")

        // All three values are needed: the id token becomes the hint and the redirect tells the
        // provider where to return after ending the session.
        if (logoutUrl == null || postLogoutRedirectUrl == null || idToken == null) {
            Log.e(TAG, "Missing required parameters")
            pluginCall.reject(
                "ERR_MISSING_LOGOUT_PARAMS",
                "Required parameters: logoutUrl, androidPostLogoutRedirectUrl, id_token",
            )
            return false
        }

        // The configuration constructor requires authorization and token endpoints, so the logout
        // URI fills them; only the fourth argument, the end session endpoint, is used by the
        // request built below.
        val logoutUri = Uri.parse(logoutUrl)
        val authorizationEndpoint = logoutUri
        val tokenEndpoint = logoutUri
        val discoveryDoc = AuthorizationServiceConfiguration(
            authorizationEndpoint,
            tokenEndpoint,
            null,
            logoutUri,
        )

        val postLogoutUri = Uri.parse(postLogoutRedirectUrl)

        val endSessionRequest: EndSessionRequest = EndSessionRequest.Builder(discoveryDoc)
            .setIdTokenHint(idToken)
            .setPostLogoutRedirectUri(postLogoutUri)
            .build()

        // toUri is called only to log the full request URL.
        val uri = endSessionRequest.toUri()
        Log.d(TAG, "EndSessionRequest URI: $uri")

        val authService = AuthorizationService(activity)
        try {
            val endSessionIntent = authService.getEndSessionRequestIntent(endSessionRequest)
            activity.startActivity(endSessionIntent)
            Log.d(TAG, "AppAuth EndSession intent launched for logout")
            // The service is disposed once the activity has been started, and on the failure path
            // too, so it is released whichever way the launch ends.
            authService.dispose()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch EndSession intent: ${e.message}", e)
            authService.dispose()
            pluginCall.reject("ERR_LOGOUT_FAILED", "Failed to open browser for logout: ${e.message}")
            return false
        }
    }
}
