/*
 * Loads a class-path text resource into a table from key to list of values. The constructor reads
 * one character at a time, drops '\r' and ends a line at each '\n' and at end of stream. It passes
 * each line to addLine, which keys the line by the text before its first '='. readStrings then
 * copies a key's list out as an array, in file order.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a UTF-8 text resource of "key=value" lines. The lines of one key, in file order, make
 * that key's string array.
 */
public class ResourceManager
{
  public Hashtable entries = new Hashtable();

  public ResourceManager(String name) throws IOException
  {
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null)
    {
      throw new IOException(name);
    }
    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
    StringBuffer line = new StringBuffer();
    try
    {
      int c;
      while ((c = reader.read()) != -1)
      {
        if (c == '\n')
        {
          addLine(line.toString());
          line.setLength(0);
        }
        else if (c != '\r')
        {
          line.append((char) c);
        }
      }
      addLine(line.toString());
    }
    finally
    {
      reader.close();
    }
  }

  private void addLine(String line)
  {
    int split = line.indexOf('=');
    // A line with no '=', or one that starts with '=', has no key and is skipped without error.
    if (split <= 0)
    {
      return;
    }
    String key = line.substring(0, split);
    Vector values = (Vector) entries.get(key);
    if (values == null)
    {
      values = new Vector();
      entries.put(key, values);
    }
    values.addElement(line.substring(split + 1));
  }

  public String[] readStrings(String key)
  {
    Vector values = (Vector) entries.get(key);
    // An unknown key gives an empty array, never null.
    String[] result = new String[values == null ? 0 : values.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = (String) values.elementAt(i);
    }
    return result;
  }
}
