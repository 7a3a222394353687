package cz.dorvezo.libsoftphone.mergeable;

/**
 * How a quick dial item merges into a stored one; the storage reads it.
 */
public class MergeableNodeAttributes
{
}
