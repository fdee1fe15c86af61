/*
 * Matches a servlet path only when it equals the pattern exactly.
 */
package quararix.extension.servlet;

public class URLPattern implements IURLPattern
{
    private String pattern;

    public URLPattern(String pattern)
    {
        this.pattern = pattern;
    }

    @Override
    public boolean match(String servletPath)
    {
        // Case-sensitive whole-string comparison, so "/Login" does not match "/login".
        return pattern.equals(servletPath);
    }

    @Override
    public String getPathInfo(String servletPath)
    {
        // An exact match leaves no path info.
        return null;
    }
}
