package attrs;

import com.pelletix.hemo.R;

/**
 * Attribute set of InfusionView; index 0 is the name of its map ("map").
 */
public class Styleables
{
    public static final int[] INFUSION_VIEW = R.styleable.InfusionView;

    private Styleables()
    {
    }
}
