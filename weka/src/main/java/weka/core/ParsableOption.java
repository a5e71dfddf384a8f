/*
 * Wraps an option with helpers that read its value from a command-line array by its name, falling
 * back to a caller-supplied default when no value is found.
 */
package weka.core;

public class ParsableOption extends Option
{
    public ParsableOption(String description, String name,
                          int num, String synopsis)
    {
        super(description, name, num, synopsis);
    }

    public int parseInt(String[] cmd, int def)
        throws Exception
    {
        String s = Utils.getOption(name(), cmd);
        // An empty lookup result counts as absent, so def is returned; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (s.length() > 0)
        {
            return Integer.parseInt(s);
        }
        else
            return def;
    }

    public String parseString(String[] cmd, String def)
        throws Exception
    {
        String s = Utils.getOption(name(), cmd);
        if (s.length() > 0)
            return s;
        else
            return def;
    }

    public boolean getFlag(String[] cmd)
        throws Exception
    {
        return Utils.getFlag(name(), cmd);
    }
}
