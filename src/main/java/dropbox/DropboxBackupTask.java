/*
 * Uploads the app's private databases directory and files directory to Dropbox under one remote
 * folder. A spinner shows while it runs and a toast reports the result. onPreExecute shows the
 * dialog on the UI thread, doInBackground walks both local trees through uploadFolder on a worker
 * thread, and onPostExecute dismisses the dialog and reports the outcome. For the kinds "patient"
 * and "caregiver" it then opens the matching set-up screen, whether or not the upload succeeded.
 */
package dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.CaregiverProfileSetup;
import com.pelletix.hemo.profile.PatientProfileSetup;

import java.io.File;
import java.io.IOException;

/**
 * Copies the app's databases and files to the Dropbox folder under the given path. Started from
 * profile set-up (kind "patient"/"caregiver"), it then opens the matching set-up screen.
 */
public class DropboxBackupTask extends AsyncTask<Void, Void, Boolean>
{
    private final Activity activity;
    private final DropboxClient client;
    private final String path;
    private final String kind;
    private ProgressDialog progress;

    public DropboxBackupTask(Activity activity, DropboxClient client, String path, String kind)
    {
        this.activity = activity;
        this.client = client;
        // The path is made to end in "/" so that appending "databases/" or "files/" forms a
        // sub-folder, e.g. "backup" becomes "backup/databases/".
        this.path = path.endsWith("/") ? path : path + "/";
        this.kind = kind;
    }

    @Override
    protected void onPreExecute()
    {
        progress = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait), true);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            File dataDir = new File(activity.getApplicationInfo().dataDir);
            // Databases are uploaded first; an IOException here skips the files folder and the
            // task reports failure.
            uploadFolder(new File(dataDir, "databases"), path + "databases/");
            uploadFolder(activity.getFilesDir(), path + "files/");
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void uploadFolder(File folder, String remoteFolder) throws IOException
    {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, so a missing
        // directory uploads nothing instead of failing.
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Recursing with the sub-folder name appended makes the remote layout mirror the
                // local one, e.g. local files/img/a.png goes to path + "files/img/a.png".
                uploadFolder(file, remoteFolder + file.getName() + "/");
            }
            else
            {
                client.upload(file, remoteFolder + file.getName());
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean done)
    {
        // The dialog is checked before dismissing because it may already be gone.
        if (progress != null && progress.isShowing())
        {
            progress.dismiss();
        }
        Toast.makeText(activity, done ? R.string.backup_done : R.string.backup_failed, Toast.LENGTH_SHORT).show();
        // Any other kind, including null, only shows the toast.
        if ("patient".equals(kind))
        {
            activity.startActivity(new Intent(activity, PatientProfileSetup.class));
        }
        else if ("caregiver".equals(kind))
        {
            activity.startActivity(new Intent(activity, CaregiverProfileSetup.class));
        }
    }
}
