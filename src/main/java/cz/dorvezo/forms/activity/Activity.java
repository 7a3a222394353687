package cz.dorvezo.forms.activity;

/**
 * Base of the settings' screens.
 */
public class Activity extends cz.dorvezo.app.Activity
{
}
