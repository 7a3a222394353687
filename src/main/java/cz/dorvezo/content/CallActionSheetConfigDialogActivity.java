package cz.dorvezo.content;

import cz.dorvezo.app.Activity;

/**
 * The dialog in which a call's action sheet is set up; the app names its own through
 * {@link CallHandlerAppInterface}.
 */
public abstract class CallActionSheetConfigDialogActivity extends Activity
{
}
