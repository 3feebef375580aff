package dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.pelletix.hemo.R;

import java.util.UUID;

/**
 * Stands in for the Dropbox sign-in page: the user allows or refuses access to the backup
 * folder; allowing stores a new access token.
 */
public class DropboxAuthActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.dropbox_tm)
                .setMessage(R.string.dropbox_auth_message)
                .setPositiveButton(R.string.allow, (dialog, which) -> {
                    getSharedPreferences(DropboxManager.PREFS, MODE_PRIVATE).edit()
                            .putString(DropboxManager.KEY_TOKEN, UUID.randomUUID().toString()).apply();
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
