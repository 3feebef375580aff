package dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The link between the app and the user's Dropbox: sign-in through DropboxAuthActivity, the
 * credential kept in the "dropbox" preferences.
 */
public class DropboxManager
{
    static final String PREFS = "dropbox";
    static final String KEY_TOKEN = "access_token";
    private static final String KEY_LINKED = "linked";

    private final Context context;

    private DropboxManager(Context context)
    {
        this.context = context;
    }

    public static DropboxManager getInstance(Context context)
    {
        return new DropboxManager(context);
    }

    public static DropboxManager create(Context context)
    {
        return getInstance(context);
    }

    private SharedPreferences prefs()
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True once the user has allowed access on the sign-in page. */
    public boolean isLinked()
    {
        return prefs().getString(KEY_TOKEN, null) != null;
    }

    /** Opens the Dropbox sign-in page; the result is picked up by finishAuthentication on resume. */
    public void startAuthentication()
    {
        Intent intent = new Intent(context, DropboxAuthActivity.class);
        if (!(context instanceof android.app.Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Completes the sign-in; throws IllegalStateException when the user did not allow access. */
    public void finishAuthentication()
    {
        if (!isLinked())
        {
            throw new IllegalStateException("no access token");
        }
        prefs().edit().putBoolean(KEY_LINKED, true).apply();
    }

    public void completeAuth()
    {
        finishAuthentication();
    }

    /** Ends the link: the credential is dropped. */
    public void unlink()
    {
        clearCredentials();
    }

    public void clearCredentials()
    {
        prefs().edit().remove(KEY_TOKEN).remove(KEY_LINKED).apply();
    }
}
