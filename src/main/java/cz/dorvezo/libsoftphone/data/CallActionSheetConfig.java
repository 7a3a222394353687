package cz.dorvezo.libsoftphone.data;

/**
 * How the action sheet of a call is set up.
 */
public class CallActionSheetConfig
{
}
