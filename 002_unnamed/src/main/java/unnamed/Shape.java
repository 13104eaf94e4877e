/*
 * Holds kind and first/last ints; add appends boxed shorts to values, created only for kind 1.
 */
package unnamed;

import java.util.Vector;

public final class Shape
{
	public int kind;
	public int first;
	public int last;
	public Vector values;

	public Shape( int k )
	{
		kind = k;
		if( k == 1 )
			values = new Vector();
	}

	final void add( short v )
	{
		values.addElement( new Integer( v ) );
	}
}
