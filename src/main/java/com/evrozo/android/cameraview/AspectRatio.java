/*
 * Holds a width-to-height ratio reduced to lowest terms, so that equal ratios compare equal. of
 * reduces by the greatest common divisor, parse reads "x:y" text through of, and matches compares
 * a size's reduced ratio. The ratio is carried through a Parcel as two ints.
 */
package com.evrozo.android.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width to height ratio in lowest terms, e.g. 4:3; 1920x1080 and 16:9 are the same ratio.
 */
public class AspectRatio implements Parcelable
{

	private final int x;
	private final int y;

	private AspectRatio(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public static AspectRatio of(int x, int y)
	{
		int gcd = gcd(x, y);
		// Example: 1920x1080 has a gcd of 120, which gives 16:9.
		return new AspectRatio(x / gcd, y / gcd);
	}

	/**
	 * @param s "x:y", e.g. "4:3"
	 * @throws IllegalArgumentException when s is not two positive whole numbers around a colon
	 */
	public static AspectRatio parse(String s)
	{
		// Only the first colon splits the text, so a second colon makes the y part fail to parse.
		int colon = s.indexOf(':');
		if (colon < 0)
		{
			throw new IllegalArgumentException("Malformed aspect ratio: " + s);
		}
		try
		{
			int x = Integer.parseInt(s.substring(0, colon));
			int y = Integer.parseInt(s.substring(colon + 1));
			if (x > 0 && y > 0)
			{
				return of(x, y);
			}
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		// Reached both for text that is not a number and for zero or negative parts.
		throw new IllegalArgumentException("Malformed aspect ratio: " + s);
	}

	private static int gcd(int a, int b)
	{
		// Euclid's algorithm: 1920,1080 becomes 1080,840, then 840,240, then 240,120, then 120,0,
		// which returns 120.
		while (b != 0)
		{
			int c = b;
			b = a % b;
			a = c;
		}
		return a;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	/** True when the size has this ratio. */
	public boolean matches(Size size)
	{
		return equals(of(size.getWidth(), size.getHeight()));
	}

	public float toFloat()
	{
		return (float) x / y;
	}

	public AspectRatio inverse()
	{
		// A reduced pair stays reduced when swapped, so no new gcd is needed.
		return new AspectRatio(y, x);
	}

	@Override
	public boolean equals(Object o)
	{
		// Both sides are stored reduced, so 4:3 and 8:6 built through of compare equal.
		return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
	}

	@Override
	public int hashCode()
	{
		return x * 31 + y;
	}

	@Override
	public String toString()
	{
		return x + ":" + y;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(x);
		dest.writeInt(y);
	}

	public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {
		@Override
		public AspectRatio createFromParcel(Parcel source)
		{
			// Reads in the order writeToParcel wrote: x, then y. The values are used as written,
			// without reducing them again.
			return new AspectRatio(source.readInt(), source.readInt());
		}

		@Override
		public AspectRatio[] newArray(int size)
		{
			return new AspectRatio[size];
		}
	};
}
