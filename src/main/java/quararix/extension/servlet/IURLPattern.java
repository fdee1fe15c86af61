/*
 * Contract for one servlet URL matcher: a match test plus the path info left over.
 */
package quararix.extension.servlet;

public interface IURLPattern
{
    boolean match(String servletPath);
    String getPathInfo(String servletPath);
}
