package styleable;

import com.pelletix.hemo.R;

/**
 * Attribute set of BodyMap; index 0 is the name of its map ("map").
 */
public class BodyMapStyleable
{
    public static final int[] ATTRS = R.styleable.BodyMap;

    private BodyMapStyleable()
    {
    }
}
