/*
 * Holds a map file's name and size in kilobytes; toString gives text such as "m (512Kb)", and
 * "null" when no name is set.
 */
package unnamed;

public final class MapFileInfo
{
  String name = null;
  long sizeKb = 0;

  public final String toString()
  {
    return new StringBuffer(String.valueOf(name)).append(" (").append(sizeKb).append("Kb)").toString();
  }

  public MapFileInfo(EngineManager foo)
  {
  }
}
