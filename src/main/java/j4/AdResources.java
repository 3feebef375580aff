package j4;

import com.pelletix.hemo.R;

/**
 * Images of the sponsored full-screen page: a background chosen by the page's product, the
 * banner and the skip button.
 */
public class AdResources
{
    public static int bannerImage = R.drawable.ad_banner;
    public static int skipImage = R.drawable.ad_skip;

    private AdResources()
    {
    }

    public static int getBackground(String url)
    {
        String page = url == null ? "" : url.toLowerCase();
        if (page.contains("benefix"))
        {
            return R.drawable.ad_background_benefix;
        }
        if (page.contains("xyntha"))
        {
            return R.drawable.ad_background_xyntha;
        }
        return R.drawable.ad_background;
    }
}
