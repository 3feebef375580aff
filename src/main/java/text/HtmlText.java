package text;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * HTML markup to styled text on every API level.
 */
public class HtmlText
{
    private HtmlText()
    {
    }

    /** flags as for Html.fromHtml, e.g. Html.FROM_HTML_MODE_LEGACY (0). */
    public static Spanned fromHtml(String html, int flags)
    {
        return HtmlCompat.fromHtml(html == null ? "" : html, flags);
    }
}
