package cz.dorvezo.libsoftphone.mergeable;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * How an item merges into a stored one: the names of the values that the item's source owns, which
 * replace the stored ones; the others are kept.
 */
public class MergeableNodeAttributes
{
	@NonNull public final Set<String> owned = new HashSet<>();
}
