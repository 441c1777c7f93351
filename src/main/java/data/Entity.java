package data;

public class Entity
{
	// Common properties
	public int index;
	public int flags;
	
	// Checks if the specified flag bit is set
	public final boolean hasFlag(int flag)
	{
		// True when any bit of the mask is set, not only when all of them are.
		return (flags & flag) != 0;
	}
}
