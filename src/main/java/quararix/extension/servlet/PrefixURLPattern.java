/*
 * Matches a path equal to the prefix or below it and returns the remainder as path info.
 */
package quararix.extension.servlet;

public class PrefixURLPattern implements IURLPattern
{
    private String prefix;

    public PrefixURLPattern(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public boolean match(String servletPath)
    {
        return servletPath.equals(prefix) || servletPath.startsWith(prefix + "/");
    }

    @Override
    public String getPathInfo(String servletPath)
    {
        // "/admin/x" gives "/x", and "/admin" itself gives "".
        return match(servletPath) ? servletPath.substring(prefix.length()) : null;
    }
}
