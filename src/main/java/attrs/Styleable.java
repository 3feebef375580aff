package attrs;

import com.pelletix.hemo.R;

/**
 * Attribute set of RobotoTextView; index 0 is the font asset path ("typeface").
 */
public class Styleable
{
    public static final int[] ROBOTO_TEXT_VIEW = R.styleable.RobotoTextView;

    private Styleable()
    {
    }
}
