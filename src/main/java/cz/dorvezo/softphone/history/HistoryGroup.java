package cz.dorvezo.softphone.history;

import java.util.ArrayList;

import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Calls with one person, in one direction, on one day, newest first.
 */
public class HistoryGroup extends ArrayList<CallEvent>
{
}
