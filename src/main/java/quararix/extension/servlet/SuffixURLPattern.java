/*
 * Matches paths that end with the text after "*." and never yields path info.
 */
package quararix.extension.servlet;

public class SuffixURLPattern implements IURLPattern
{
    private String suffix;

    public SuffixURLPattern(String suffix)
    {
        this.suffix = suffix;
    }

    @Override
    public boolean match(String servletPath)
    {
        // For suffix "jsp", "/pages/a.jsp" matches and "/pages/a.html" does not.
        return servletPath.endsWith(suffix);
    }

    @Override
    public String getPathInfo(String servletPath)
    {
        return null;
    }
}
