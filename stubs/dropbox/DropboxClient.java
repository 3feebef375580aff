package dropbox;

import android.content.Context;
import android.text.TextUtils;

import com.pelletix.hemo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the Dropbox cloud: a folder on this machine (string resource dropbox_local_root,
 * default DropboxLocal in the app's external files folder) that backups are written to and
 * restores read from.
 */
public class DropboxClient
{
    private final File root;

    public DropboxClient(Context context)
    {
        String configured = context.getString(R.string.dropbox_local_root);
        root = TextUtils.isEmpty(configured)
                ? context.getExternalFilesDir("DropboxLocal")
                : new File(configured);
    }

    /** Copies a local file to the given path in the Dropbox folder, replacing what is there. */
    public void upload(File source, String remotePath) throws IOException
    {
        copy(source, resolve(remotePath));
    }

    /** Copies a file of the Dropbox folder to a local file; false when it does not exist. */
    public boolean download(String remotePath, File target) throws IOException
    {
        File source = resolve(remotePath);
        if (!source.isFile())
        {
            return false;
        }
        copy(source, target);
        return true;
    }

    /** Names of the files directly inside a folder of the Dropbox folder (empty when missing). */
    public String[] list(String remoteFolder)
    {
        String[] names = resolve(remoteFolder).list();
        return names == null ? new String[0] : names;
    }

    private File resolve(String remotePath)
    {
        return new File(root, remotePath.startsWith("/") ? remotePath.substring(1) : remotePath);
    }

    private static void copy(File source, File target) throws IOException
    {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Cannot create " + parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
    }
}
