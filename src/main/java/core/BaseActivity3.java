package core;

/**
 * Base of the screens that host a fragment (calendar, map) under the shared toolbar.
 */
public class BaseActivity3 extends BaseActivity2
{
}
