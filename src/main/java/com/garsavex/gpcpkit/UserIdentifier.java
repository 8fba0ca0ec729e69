package com.garsavex.gpcpkit;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.util.Random;

/**
 * Resolves the user id once per process and keeps it in a static field for later calls.
 */
class UserIdentifier
{
    private static String userId = null;

    private static char[] alphabet = new char[62];

    /**
     * The result is always 34 characters: the "gp" prefix plus 32 random picks from alphabet.
     */
    private static String generateId()
    {
        for (int i = 0; i < 26; i++)
        {
            alphabet[i] = (char)(i + 'a');
            alphabet[i + 26] = (char)(i + 'A');
        }
        for (int i = 0; i < 10; i++)
        {
            alphabet[i + 52] = (char)(i + '0');
        }

        StringBuilder id = new StringBuilder();
        id.append("gp");
        Random r = new Random();
        for (int i = 0; i < 32; i++)
        {
            id.append(alphabet[r.nextInt(alphabet.length)]);
        }

        return id.toString();
    }

    public static String getUserId(Context context)
    {
        if (userId != null)
        {
            return userId;
        }

        // Essaie d'abord de récuperer le device ID
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            // The device id takes priority over a stored generated id. The returned id can
            // therefore change if the permission is granted later.
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            userId = tManager.getDeviceId();
        }

        // Si on a pas réussi à le récupérer : soit l'utilisateur ne nous a pas donné la permission,
        // soit son téléphone est un wifionly
        // Alors on va puiser dans le fichier de préférences Android si un userID a déjà été créé.
        if (userId != null)
        {
            return userId;
        }
        else
        {
            loadOrCreateUserId(context);

            return userId;
        }
    }

    private static void loadOrCreateUserId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("UserIdentifierFile", Context.MODE_PRIVATE);
        // C'est la première fois qu'un utilisateur vient sur cette application, il faut créer
        // son identifiant
        if (!preferences.contains("UserId"))
        {
            // commit() writes synchronously, so the id is saved before returning. It is
            // regenerated only if the preference file loses the key.
            userId = generateId();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("UserId", userId);
            editor.commit();
        }
        else
        {
            userId = preferences.getString("UserId", "errorLoadingPrefFile");
        }
    }
}
