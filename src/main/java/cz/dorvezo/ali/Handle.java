package cz.dorvezo.ali;

/**
 * Keeps an engine registration (a callback, an operation) alive while it is referenced.
 */
public class Handle
{
	protected Handle(Void marker)
	{
	}
}
