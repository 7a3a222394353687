package cz.dorvezo.softphone.content;

import cz.dorvezo.content.CallActionSheetConfigDialogActivity;

/**
 * The softphone's dialog in which a call's action sheet is set up.
 */
public class SoftphonCallActionSheetConfigDialogActivity extends CallActionSheetConfigDialogActivity
{
}
