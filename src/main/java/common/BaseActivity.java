package common;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

/**
 * Base of the screens shown as tab content of the main screen (and of a few plain screens).
 */
public class BaseActivity extends AppCompatActivity
{
    public static final String TAG = "Hemo";

    /** The screens' titles are in the toolbar's txt_title, so the default title is not shown beside it. */
    @Override
    public void setSupportActionBar(Toolbar toolbar)
    {
        super.setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.findViewById(R.id.txt_title) != null && getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
