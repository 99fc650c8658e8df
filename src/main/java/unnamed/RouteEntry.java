/*
 * Keeps one route entry's name in two forms: the public String field, and a fixed-length byte
 * buffer sized by LocalMapStore.cacheLimit and padded with -1. The owning layer's directory paths
 * plus the name give the entry's file paths.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class RouteEntry
{
	public MapLayer owner = null;
	public String name = null;
	public MapBounds meta = null;
	public byte[] rawData = null;
	public Image icon = null;
	/**
	 * Always exactly LocalMapStore.cacheLimit bytes once set; stays null only when the constructor
	 * gets a null name.
	 */
	private byte[] nameBuffer = null;


	/**
	 * Fills only nameBuffer; the public name field, which equals, toString and the path methods
	 * read, stays null until assigned directly.
	 */
	public RouteEntry(String routeName)
	{
		if(routeName != null)
		{
			setNameBytes(routeName.getBytes());
		}
		else
		{
			nameBuffer = null;
		}
	}

	public final boolean hasIcon()
	{
		if(icon != null)
		{
			return true;
		}

		return false;
	}

	public final String getPath()
	{
		return owner.getDirPath() + name;
	}

	public final String getAltPath()
	{
		return owner.getAltDirPath() + name;
	}

	public final boolean equals(Object obj)
	{
		if(obj instanceof RouteEntry)
		{
			RouteEntry e = (RouteEntry)obj;
			return name.equals(e.name);
		}

		return false;
	}

	public final String toString()
	{
		return name;
	}

	/**
	 * Bytes past cacheLimit are dropped. With a limit of 6, "Home" becomes H,o,m,e,-1,-1; a null
	 * input stores "No name".
	 */
	public final void setNameBytes(byte[] newName)
	{
		if(newName == null)
		{
			newName = "No name".getBytes();
		}

		nameBuffer = new byte[LocalMapStore.cacheLimit];

		// copy the name, padding the rest with -1
		for(int index = 0; index < LocalMapStore.cacheLimit; ++index)
		{
			if(index < newName.length)
			{
				nameBuffer[index] = newName[index];
			}
			else
			{
				nameBuffer[index] = -1;
			}
		}
	}

	/**
	 * Stops at the first -1 and widens each byte to a char one at a time, so multi-byte encodings
	 * are not decoded; surrounding whitespace is trimmed.
	 */
	public final String getName()
	{
		if(nameBuffer != null)
		{
			StringBuffer cine = new StringBuffer();

			for(int index = 0; index < nameBuffer.length; ++index)
			{
				if(nameBuffer[index] == -1)
				{
					break;
				}

				cine.append((char)nameBuffer[index]);
			}

			return cine.toString().trim();
		}

		return "No name";
	}

	/**
	 * Returns the internal array itself, so writes by the caller change this entry's name.
	 */
	public final byte[] getNameBytes()
	{
		if(nameBuffer != null)
		{
			return nameBuffer;
		}

		return "No name".getBytes();
	}

	public final boolean hasNameBytes()
	{
		if(nameBuffer != null)
		{
			return true;
		}

		return false;
	}
}
