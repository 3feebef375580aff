package dropbox;

import com.pelletix.hemo.common.HemMobile;

/**
 * Builds the Dropbox client for the backup and restore tasks.
 */
public class DropboxConfig
{
    public static DropboxClient getClient()
    {
        return new DropboxClient(HemMobile.getInstance());
    }

    public static DropboxClient createSession()
    {
        return getClient();
    }
}
