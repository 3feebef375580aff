/*
 * Downloads a Dropbox backup folder back into the app's private databases and files directories,
 * then makes the stored current patient the session patient again. doInBackground fetches the
 * remote "databases/" and "files/" trees through the recursive downloadFolder. onPostExecute
 * dismisses the progress dialog, reloads the patient only on success, and shows the outcome in a
 * toast.
 */
package dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelletix.hemo.R;

import java.io.File;
import java.io.IOException;

import core.PatientLoader;
import core.SessionManager;
import model.PatientProfile;

/**
 * Replaces the app's databases and files with the copy kept in the Dropbox folder under the
 * given path, then reloads the current patient.
 */
public class DropboxRestoreTask extends AsyncTask<Void, Void, Boolean>
{
    private final Activity activity;
    private final DropboxClient client;
    private final String path;
    private ProgressDialog progress;

    public DropboxRestoreTask(Activity activity, DropboxClient client, String path)
    {
        this.activity = activity;
        this.client = client;
        // Uses the same trailing-slash rule as the backup task, so both tasks read and write the
        // same remote layout.
        this.path = path.endsWith("/") ? path : path + "/";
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
            // Success depends only on the databases folder yielding at least one download; the
            // files result is ignored, so a backup holding only files counts as failed.
            boolean found = downloadFolder(path + "databases/", new File(dataDir, "databases"));
            downloadFolder(path + "files/", activity.getFilesDir());
            return found;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private boolean downloadFolder(String remoteFolder, File folder) throws IOException
    {
        boolean any = false;
        // Each remote folder is listed through the client, and each entry is then listed again to
        // tell sub-folders from files.
        for (String name : client.list(remoteFolder))
        {
            // An entry counts as a folder only when listing it with a trailing "/" returns
            // entries; anything else, including an empty remote folder, is passed to download as a
            // file.
            if (client.list(remoteFolder + name + "/").length > 0)
            {
                any |= downloadFolder(remoteFolder + name + "/", new File(folder, name));
            }
            else
            {
                // The |= operator keeps any true seen so far, so one successful download anywhere
                // in the tree makes the whole folder count as found.
                any |= client.download(remoteFolder + name, new File(folder, name));
            }
        }
        return any;
    }

    @Override
    protected void onPostExecute(Boolean done)
    {
        if (progress != null && progress.isShowing())
        {
            progress.dismiss();
        }
        if (done)
        {
            // The patient id is read from the "hemoConfig" preferences and defaults to "1" when
            // none is stored.
            String patientId = activity.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE).getString("patientid", "1");
            PatientProfile patient = PatientLoader.loadPatient(patientId, activity.getApplicationContext());
            if (patient == null)
            {
                // The restored data has no such patient: fall back to the default one.
                patient = PatientLoader.loadPatient("1", activity.getApplicationContext());
            }
            SessionManager.getInstance().setPatient(patient);
        }
        Toast.makeText(activity, done ? R.string.restore_done : R.string.restore_failed, Toast.LENGTH_SHORT).show();
    }
}
