/*
 * Runs every request through a per-request chain of extension-supplied filters, and serves the
 * path from the extensions when one of them has it. Before the chain starts, it gates mobile
 * clients on a license for paths containing "RMIServler" and rejects any path containing "../".
 * The last filter in the chain tries extension match servlets, then extension JSPs and resources,
 * then offline or /vision/ HTML from the web app. If none of these answers, it hands the request
 * to the container chain. When GbkJsp.doJsmin is set, lookups are cached per path in a
 * soft-reference map. Each entry is a 4-byte big-endian extension index, followed by the content
 * for non-JSP resources, or a shared empty "not found" marker.
 */
package quararix.extension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;

import org.apache.log4j.Logger;

import quararix.GbkJsp;
import quararix.extension.jspprocessor.EmbeddedJSPProcessor;
import quararix.extension.jspprocessor.JSPProcessorFactory;
import quararix.framework.FrameworkConfiguration;
import quararix.state.IState;
import quararix.state.StateModule;
import quararix.util.CommonUtil;
import quararix.util.HttpUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;

public class ExtensionFilter implements Filter {
	/**
	 * Shared "not found" marker. It is tested by identity at the `b != NULL` check, so only this
	 * instance means "no extension has the path"; any other empty array would not.
	 */
	private byte[] NULL = new byte[0];//标记资源不存在
	/**
	 * Soft references let the JVM drop cached bytes under memory pressure. The map entry then
	 * remains but get() yields null, and the resource is looked up again. Concurrent because the
	 * filter instance serves parallel requests.
	 */
	private Map<String, SoftReference<byte[]>> resourceAsStreamMap = new ConcurrentHashMap<String, SoftReference<byte[]>>();

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		// Must run before anything reads parameters, since the encoding only applies to parameters
		// parsed after it is set.
		req.setCharacterEncoding("UTF-8");
		try {
			// Paired with endRequest in the finally block, so the helper is closed even when the
			// chain throws.
			QuararixTaskHelper.startRequest(req);
			doFilterInternal(request, response, chain);
		}finally {
			QuararixTaskHelper.endRequest();
			// getSession(false) means finishing a request never creates a session. The address
			// goes to IState when one exists, otherwise to a plain session attribute.
			HttpSession session = req.getSession(false);
			if (session != null) {
				IState state = (IState) session.getAttribute("state");
				String addr = HttpUtil.getIpAddress(req);
				if (state == null) {
					session.setAttribute("ClientRemoteAddr", addr);
				} else {
					state.setRemoteAddr(addr);
				}
			}
		}

	}

	private void doFilterInternal(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpSession session = httpServletRequest.getSession(false);
		String agent = httpServletRequest.getHeader("User-Agent");
		// Detection runs once per session: the session is tagged after the check passes. Without a
		// session it repeats on every request.
		if (session == null || session.getAttribute("quararix.useragent") == null) {
			if (agent == null) {
				// Falls back to the request held by StateModule, then to "Mobile", so a request
				// with no User-Agent anywhere counts as mobile.
				HttpServletRequest requestLocal = StateModule.getInstance().getRequest();
				if (requestLocal != null) {
					agent = requestLocal.getHeader("User-Agent");
				}
				if (agent == null) {
					agent = "Mobile";
				}
			}
			agent = agent.toLowerCase();

			if ((agent.contains("ipad") || agent.contains("ipod") || agent.contains("iphone") 
					|| agent.contains("symbianos") || agent.contains("android")
					|| agent.contains("webos") || agent.contains("mobile"))
					&& request instanceof HttpServletRequest) {
				// mobile module license
				if (((HttpServletRequest) request).getServletPath().indexOf("RMIServler") != -1
						&& !FrameworkConfiguration.getInstance().getLicenseMap().containsKey(-1108098256)) {
					// A mobile client on a servlet path containing "RMIServler" gets 403 when the
					// license map lacks that key. The session is left untagged, so the check
					// repeats on the next request.
					HttpServletResponse httpServletResponse = (HttpServletResponse) response;
					httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
					httpServletResponse.getOutputStream().write("No Mobile License".getBytes());
					return;
				}
			}
			if (session != null) {
				session.setAttribute("quararix.useragent", Boolean.TRUE);
			}
		}

		//覆盖原生ServletPath
		String uri = (String) request.getAttribute("javax.servlet.include.servlet_path");
		// Assigned once below so the anonymous terminal filter can capture it.
		String servletPath;
		// During an include the container exposes the included path in javax.servlet.include.*
		// attributes. Using them makes the lookup target the included resource: including
		// "/vision/a.jsp" from "/index.jsp" gives uri "/vision/a.jsp".
		if (uri != null) {
			String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
			if (pathInfo != null) {
				uri = uri + pathInfo;
			}
		} else {
			uri = httpServletRequest.getServletPath();
			String pathInfo = httpServletRequest.getPathInfo();
			if (pathInfo != null) {
				uri = uri + pathInfo;
			}
		}
		// Tested on the combined path before any extension sees it; the request ends with 404.
		if (uri.contains("../")) { //发现url有问题，则返回404错误信息
			HttpServletResponse rep = (HttpServletResponse) response;
			rep.sendError(HttpServletResponse.SC_NOT_FOUND, "url cannot contain '../'!");
			return;
		}
		servletPath = uri;

		//处理servlet
		List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
		// Matched filters of every extension, in extension order, with the terminal filter
		// appended last.
		final List<Filter> filters = new ArrayList<Filter>();
		for (Extension extension : extensions) {
			filters.addAll(extension.getMatchFilters(servletPath));
		}
		// Each call advances index, so a filter that calls chain.doFilter hands off to the next
		// one. A filter that does not call it ends processing, and the terminal filter never runs.
		// A new chain is built per request, so index is never shared.
		FilterChain fakeChain = new FilterChain() {
			
			private int index = 0;

			@Override
			public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse)
					throws IOException, ServletException {
				filters.get(index++).doFilter(servletrequest, servletresponse, this);
			}
		};
		filters.add(new Filter() {
			public void destroy() {
			}

			public void doFilter(ServletRequest request, ServletResponse response,
					FilterChain fakeChain) throws IOException, ServletException {
				// Uses the container's chain, not the fakeChain parameter, and only when
				// processInternal reported that nothing was written.
				if (!processInternal(request, response, chain, httpServletRequest, servletPath)) {
					chain.doFilter(request, response);
					//清除缓存内容
					if (GbkJsp.doJsmin && request.getAttribute("ExtensionFilter_NoCache") == Boolean.TRUE) {
						// Drops this path's cached bytes when container processing flagged the
						// request ExtensionFilter_NoCache.
						resourceAsStreamMap.remove(servletPath);
					}
				} else {
					// Commits what processInternal wrote.
					response.flushBuffer();
				}
			}

			public void init(FilterConfig config) throws ServletException {
			}
		});

		// With no matching extension filters, this goes straight to the terminal filter.
		fakeChain.doFilter(request, response);
	}
	/**
	 * 处理servlet
	 * @param request ServletRequest
	 * @param response ServletResponse
	 * @param chain FilterChain
	 * @param httpServletRequest HttpServletRequest
	 * @param servletPath url
	 * @return true：已处理，处理结束;false：没有处理
	 */
	private boolean processInternal(ServletRequest request, ServletResponse response, FilterChain chain
			, HttpServletRequest httpServletRequest, String servletPath) throws ServletException, IOException,
			UnsupportedEncodingException {
		// Lazily stores the default JSP factory on first use.
		if (EmbeddedJSPProcessor.jspFactory == null) {
			EmbeddedJSPProcessor.jspFactory = JspFactory.getDefaultFactory();
		}
		// Example: URI "/app/a.jsp;x?y" with context "/app" cuts at the earlier of ';' and '?' and
		// gives "/a.jsp". ';' is only considered when a '?' follows the first character.
		if (StringUtil.isNullOrEmpty(servletPath)) {
			servletPath = httpServletRequest.getRequestURI();
			int index = servletPath.indexOf('?');
			if (index > 0) {
				int index2 = servletPath.indexOf(';');
				if (index2 >= 0) {
					index = Math.min(index, index2);
				}
				servletPath = servletPath.substring(httpServletRequest.getContextPath().length(), index);
			} else {
				servletPath = servletPath.substring(httpServletRequest.getContextPath().length());
			}
		}
		// Answered only when both the text and the source extension name are known, the name going
		// into the version-txt-from header. Otherwise false lets the container serve it.
		if (servletPath.equals("/vision/version.txt")) { //返回/vision/version.txt的内容
			String version = ExtensionManager.getVersionTxt(servletPath);
			String lastExt = ExtensionManager.getVersionTxtFromExtName(servletPath);
			if (version != null && lastExt != null) {
				response.setContentType("text/plain");
				((HttpServletResponse)response).setHeader("version-txt-from", lastExt);
				response.getOutputStream().write(version.getBytes("UTF-8"));
				return true;
			} else {
				return false;
			}
		}
		final boolean isJsp = servletPath.endsWith(".jsp");
		//html页面模板
		final boolean isVisionHTML = servletPath.endsWith(".html");
		//直接访问静态资源内容
		final boolean isOfflineResources = request.getAttribute("OfflineResources") != null
				&& (servletPath.endsWith(".html") || servletPath.endsWith(".template") || servletPath.endsWith(".js"));
		final boolean isVision = servletPath.startsWith("/vision/");
		List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
		//匹配Servlet的处理
		for(Extension ext : extensions){
			// The first extension whose match servlet handles the path wins; later ones are not
			// asked.
			if(ext.processMatchServlet(servletPath, request, response)){
				// On WebSphere the writer is closed. If the stream was used instead, getWriter
				// throws IllegalStateException and the stream is closed. Any second failure is
				// ignored.
				if (JSPProcessorFactory.getServerType() == JSPProcessorFactory.SERVER_WEBSPHERE) {
					try {
						response.getWriter().close();
					} catch (IllegalStateException e) {
						try {
							response.getOutputStream().close();
						} catch (IllegalStateException e2) {
						}
					}
				}
				request.setAttribute("quararix.extension.processedMatchServlet", Boolean.TRUE);
				return true;
			}
		}
		//输出前端资源Start
		if (httpServletRequest.getMethod().equals("GET") || isJsp) {
			if (extensions != null) {
				byte[] b = null;
				// The cache is read only when doJsmin is set. A cleared soft reference is logged
				// and then reloaded below.
				if (GbkJsp.doJsmin) {
					SoftReference<byte[]> ref = resourceAsStreamMap.get(servletPath);
					b = ref == null ? null : ref.get();
					if (ref != null && b == null) {
						Logger.getLogger(getClass()).warn("Ref #" + servletPath + " return null");
					}
				}
				if (b == null) {
					// The first extension in list order that has the resource wins; the break
					// stops the search.
					for (int i = 0; i < extensions.size(); i++) {
						Extension extension = extensions.get(i);
						InputStream is = extension.getResourceAsStream(servletPath);
						if (is != null) {
							if (isJsp) {
								// JSPs store only the index, e.g. i = 2 gives {0,0,0,2}. The
								// stream is not read because processJsp renders the page itself.
								b = new byte[] {
									(byte) (i >>> 24),
									(byte) (i >>> 16),
									(byte) (i >>> 8),
									(byte) (i)
								};
								if (GbkJsp.doJsmin) { //jsp只缓存扩展包的序号
									resourceAsStreamMap.put(servletPath, new SoftReference<byte[]>(b));
								}
							} else {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								// write(int) keeps the low 8 bits, so these four calls produce the
								// same big-endian prefix as the JSP case.
								out.write(i >> 24);
								out.write(i >> 16);
								out.write(i >> 8);
								out.write(i);
								// Reused as a 4 KB read buffer, then replaced by the prefix plus
								// the full content.
								b = new byte[4096];
								int readed;
								while ((readed = is.read(b)) > 0) { //处理流中读取的资源内容
									out.write(b, 0, readed);
								}
								b = out.toByteArray();
								if (GbkJsp.doJsmin) {
									resourceAsStreamMap.put(servletPath, new SoftReference<byte[]>(b));
								}
							}
							is.close();
							break;
						}
					}
					if (b == null) {
						// Caching the marker lets later requests skip the scan while the reference
						// survives.
						b = NULL;
						if (GbkJsp.doJsmin) {
							resourceAsStreamMap.put(servletPath, new SoftReference<byte[]>(b));
						}
					}
				}
				if (b != NULL) { //找到内容
					// Rebuilds the index: {0,0,1,3} gives 259. A cached index refers to the
					// extension list's order at the time it was stored.
					int idx =
							((b[0] & 0xFF) << 24)
							+ ((b[1] & 0xFF) << 16)
							+ ((b[2] & 0xFF) << 8)
							+ ((b[3]) & 0xFF);
					Extension extension = extensions.get(idx);
					((HttpServletResponse) response).setStatus(HttpServletResponse.SC_OK);
					if (isJsp) {
						extension.processJsp((HttpServletRequest) request, (HttpServletResponse) response, chain);
					} else {
						String mimeType = httpServletRequest.getSession().getServletContext().getMimeType(servletPath);
						if (mimeType != null) {
							response.setContentType(mimeType);
						}
						//读取html内容，并进行替换
						if (isVisionHTML) {
							// One charset both decodes the bytes after the 4-byte prefix and
							// re-encodes the text after language replacement; UTF-8 when the
							// extension has none.
							String charset = extension.getFileEncoding() == null ? "UTF-8" : extension.getFileEncoding();
							// Appended only when a MIME type is known and carries no charset.
							if (mimeType != null && !mimeType.contains("charset=")) {
								response.setContentType(mimeType + ";charset=" + charset);
							}
							String content = new String(b, 4, b.length - 4, charset);
							//国际化语言替换
							content = StringUtil.replaceLanguage(content, CommonUtil.getInstance().getUserLocale((HttpServletRequest) request));
							OutputStream os = response.getOutputStream();
							os.write(content.getBytes(charset));
							os.flush();
						} else { //读取其它资源文件
							OutputStream os = response.getOutputStream();
							// Non-HTML resources are copied unchanged, skipping the prefix.
							os.write(b, 4, b.length - 4);
							os.flush();
						}
					}
					return true;
				}
			}
			// Fallback to the web app's own files: .html, .template or .js when the
			// OfflineResources attribute is set, or .html under /vision/. Read and written as
			// UTF-8 with language replacement; getSession() here creates a session if none exists.
			if (isOfflineResources || (isVisionHTML && isVision)) { //直接访问静态资源内容
				String mimeType = httpServletRequest.getSession().getServletContext().getMimeType(servletPath);
				if (mimeType != null && !mimeType.contains("charset=")) {
					response.setContentType(mimeType + ";charset=" + "UTF-8");
				}
				InputStream is = ((HttpServletRequest) request).getSession().getServletContext().getResourceAsStream(servletPath);
				if (is != null) {
					try {
						String content = StringUtil.readFromStream(is, "UTF-8");
						content = StringUtil.replaceLanguage(content, CommonUtil.getInstance().getUserLocale((HttpServletRequest) request));
						OutputStream os = response.getOutputStream();
						os.write(content.getBytes("UTF-8"));
						os.flush();
						return true;
					} finally {
						// Closed even when reading or writing fails.
						is.close();
					}
				}
			}
		}
		//输出前端资源End
		return false;
	}
	
	public void init(FilterConfig config) throws ServletException {
	}

}
