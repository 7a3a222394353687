package cz.dorvezo.ali;

/**
 * Base of the Java peers of engine objects. The engine keeps the peer's state beside it.
 */
public abstract class Pointer
{
	protected Pointer()
	{
	}
}
