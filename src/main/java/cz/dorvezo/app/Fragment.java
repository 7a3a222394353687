package cz.dorvezo.app;

/**
 * Base of the app's fragments.
 */
public class Fragment extends android.support.v4.app.Fragment
{
}
