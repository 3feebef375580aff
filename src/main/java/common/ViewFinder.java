/*
 * Casts Activity.findViewById to whatever View subtype the caller assigns the result to.
 */
package common;

import android.app.Activity;
import android.view.View;

/**
 * findViewById typed by the caller's variable.
 */
public class ViewFinder
{
    private ViewFinder()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id)
    {
        return (T) activity.findViewById(id);
    }
}
