package common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens shown as tab content of the main screen (and of a few plain screens).
 */
public class BaseActivity extends AppCompatActivity
{
    public static final String TAG = "HemMobile";
}
