package startup;

import android.content.Context;

/**
 * Hook run from Application.attachBaseContext. The app fits in one dex file and loads no split
 * code, so there is nothing to install into the context.
 */
public class ContextInstaller
{
    private ContextInstaller()
    {
    }

    public static void install(Context context)
    {
    }
}
