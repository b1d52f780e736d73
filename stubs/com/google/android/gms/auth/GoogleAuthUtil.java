// A stand-in for Play services' GoogleAuthUtil (no Play services here): hands out an OAuth token
// for an account that Android's AccountManager holds. The token is "stand-in:" plus the account
// name, which the replacement Drive/Calendar server in stubs/ reads to tell accounts apart.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_PREFIX = "stand-in:";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS)
            throw new GooglePlayServicesAvailabilityException(status, "Google Play services unavailable", null);

        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName))
                return TOKEN_PREFIX + accountName;
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** Tokens are made on request and kept nowhere, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
