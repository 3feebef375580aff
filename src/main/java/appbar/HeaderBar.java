package appbar;

import android.view.View;

import androidx.appcompat.app.ActionBar;

/**
 * Thin wrapper of a screen's support action bar: title text and custom header view.
 */
public class HeaderBar
{
    private final ActionBar actionBar;

    public HeaderBar(ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    public void setTitleText(CharSequence title)
    {
        actionBar.setTitle(title);
    }

    public View getHeaderView()
    {
        return actionBar.getCustomView();
    }

    public void setHeaderView(View view)
    {
        actionBar.setCustomView(view);
    }
}
