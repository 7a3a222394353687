package cz.dorvezo.data.call;

/**
 * Which of the call screen's controls the selected call offers now.
 */
public class CallStates
{
	public boolean answer;
	public boolean answer_video;
	public boolean hangup;
	public boolean ignore;
	public boolean reject;
	public boolean forward;
	public boolean retry;
	public boolean close;
	public boolean switchButton;
	/** an attended transfer waits for its second call: transfer it or cancel */
	public boolean attTransfer;
	public boolean hold;
	public boolean record;
	/** calls can be added and joined */
	public boolean conference;
	public boolean transfer;
}
