/*
 * Serves one client connection of a caching HTTP proxy that also acts as a local web server.
 * readRequest parses the request from the socket into headers, location and an optional body.
 * process then settles keep-alive handling and builds a RequestContext. It either answers a
 * built-in page (directory browser, history pointers, search marks) or serves the page from a
 * local root, from the cache or from the web server after revalidation. resolveCache and
 * sendResponse share state through response, bodySource, cachedEntry, cacheFlags and cacheState,
 * and serveContent or sendBody write the body. readRequest must run before process, since it sets
 * config, headers and location.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RequestHandler
	extends ProxyBase {

	/**
	 * Picks StrictHeaders over LenientHeaders in readRequest; only the two-argument constructor
	 * sets it to true.
	 */
	private boolean secure = false;

	protected Socket socket;
	protected InputStream inputStream;
	protected OutputStream outputStream;

	/**
	 * Shared by every handler: readRequest bumps it once per parsed request, while
	 * revalidationCount counts each request that resolveCache sends to the web server.
	 */
	protected static int requestCount = 0;
	protected static int revalidationCount = 0;

	/**
	 * Checked in process only when the requested root is restricted.
	 */
	private RequestFilter requestFilter = new RequestFilter(this);

	/**
	 * 0 means no comparison body; nonzero makes serveContent look for an alternate or cached body
	 * to test with filterChain.accepts. resolveCache sets 2 when the answer comes from the cache,
	 * and serveContent reduces any nonzero value to 1 or 0.
	 */
	private int cacheState;
	/**
	 * Lower-cased words from a "mark" query, set by handleSpecialRequests and used once by
	 * serveContent, which clears them; while non-null, serveContent never takes its plain sendBody
	 * shortcut.
	 */
	private String[] pendingMarks;


/**
* Create a request handler on a new client socket.
*/
	protected RequestHandler(Socket newSocket)
		throws IOException {
		super(Settings.instance.config);
		connectionMode = 1;
		socket = newSocket;
		// The streams are taken once here; close() closes them and sets them to null.
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		secure = false;

	}

	/**
	 * The byte's value is never read; choosing this overload is what turns secure mode on.
	 */
	protected RequestHandler(Socket newSocket, byte tls)
		throws IOException {
		super(Settings.instance.config);
		connectionMode = 1;
		socket = newSocket;
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		secure = true;
	}


/**
* Handle local requests, then serve the response from cache or
* from the web server.
*/
	public final void process()
		throws UnsupportedEncodingException {

		HeaderField hField;
		boolean rootProtected;
		String boundary;
		ContentTypeParser typeParser;
		// Bit flags OR-ed into keepaliveState: the Connection header adds DIRECT or
		// KEEPALIVE_CLIENT (nothing when absent), and Proxy-Connection adds KEEPALIVE_PROXY or
		// CLOSE_PROXY.
		final int DIRECT = 1;
		final int KEEPALIVE_CLIENT = 2;
		final int CLOSE_PROXY = 4;
		final int KEEPALIVE_PROXY = 8;
		int keepaliveState;
		StringBuilder buf;

		processCount++;
		// The raw Authorization header goes to the auth handler together with the request
		// location.
		if (AuthHandler.instance != null) {
			hField = headers.get("Authorization");
			if (hField != null) {
				AuthHandler.instance.handle(location, hField.raw());
			}
		}
		// Proxy credentials are captured from the first request that carries Proxy-Authorization;
		// a request without that header turns proxy authentication off until a 407 in sendResponse
		// turns it on again.
		if (config.proxyAuthEnabled && config.proxyAuthorization == null) {
			if ((hField = headers.get("Proxy-Authorization")) != null) {
				config.proxyAuthorization = hField.value.toString();
				if (config.proxyAuthorization == null) {
					config.proxyAuthEnabled = false;
				}
			} else {
				config.proxyAuthEnabled = false;
				config.proxyAuthorization = null;
			}
		}
		if ((hField = headers.get("Connection")) == null) {
			keepaliveState = 0;
		} else if ("keep-alive".equals(hField.trimmed())) {
			keepaliveState = KEEPALIVE_CLIENT;
			// Stores the trimmed token so later checks see exactly "keep-alive".
			hField.value = "keep-alive";
		} else {
			keepaliveState = DIRECT;
		}
		if ((hField = headers.get("Proxy-Connection")) != null) {
			if (config.proxyKeepAlive) {
				if ("keep-alive".equals(hField.trimmed())) {
					hField.value = "keep-alive";
					keepaliveState |= KEEPALIVE_PROXY;
				} else {
					keepaliveState |= CLOSE_PROXY;
				}
			} else {
				if ("keep-alive".equals(hField.trimmed())) {
					keepaliveState |= KEEPALIVE_PROXY;
				} else {
					keepaliveState |= CLOSE_PROXY;
				}
				// With proxyKeepAlive off, Proxy-Connection is still recorded in the flags but
				// dropped from the forwarded headers.
				headers.remove("Proxy-Connection");
			}
		}
		// Examples: no headers (0) or only "Proxy-Connection: close" (4) force close; "Connection:
		// keep-alive" plus "Proxy-Connection: close" (6) rewrites only the Connection value; proxy
		// keep-alive with a non-keep-alive Connection (9) drops Proxy-Connection; other
		// combinations, such as 10, leave the headers as they are.
		switch (keepaliveState) {
		case 0 :
		case CLOSE_PROXY :
			headers.setConnection("close");
			break;
		case KEEPALIVE_CLIENT | CLOSE_PROXY :
			headers.setConnectionValue("close");
			break;
		case KEEPALIVE_PROXY :
			headers.setConnection("keep-alive");
			break;
		case DIRECT | KEEPALIVE_PROXY :
			headers.remove("Proxy-Connection");
			break;
		default :
			break;
		}
		// boundary first holds the raw Content-Type, then becomes the multipart boundary
		// parameter, or null for any other type.
		if ((boundary = headers.getValue("Content-Type")) != null) {
			typeParser = new ContentTypeParser(false, boundary);
			boundary = "multipart/form-data".equals(typeParser.type)
				? typeParser.param("boundary") : null;
		}
		pageRequest = new RequestContext(
			location,
			boundary,
			config.roots,
			config.docRoot,
			config.defaultFile,
			config.maxCacheSize,
			config.indexFiles
		);
		pageRequest.acceptEncoding = headers.getValue("Accept-Encoding");
		// handleSpecialRequests returns true once it has written an answer itself.
		if (!handleSpecialRequests()) {
			// The assignment always runs first; a restricted root that the filter denies gets no
			// answer here, only finishRequest.
			if (!(rootProtected = pageRequest.isRestricted()) ||
				!requestFilter.denies(location)) {
				// Breaking out skips both serving and the lock release, which matters only after
				// resolveCache has taken the lock.
				redirectCheck: {
					pageRequest.resolve();
					if (pageRequest.isBlocked()) {
						sendNotFound();
						break redirectCheck;
					}
					pageRequest.mapToFile();
					pageRequest.locate();

					try {
						// An allowed restricted root serves the local file directly, or for a
						// non-file redirects to the location with the home path appended; every
						// other case goes through the cache logic.
						if (rootProtected && allowRequest()) {
							if (pageRequest.isFile) {
								prepareResponse(false);
								sendResponse();
							} else {
								buf = new StringBuilder(200);
								location.appendTo(buf);
								sendRedirect(buf.append(
									settings.homePath
								));
							}
						} else if (resolveCache()) {
							sendResponse();
						}
					} catch (Exception ignored) {
						headers.setConnectionValue("close");
					}
					// Runs after every attempt, successful or not, so waiting requests for the
					// same key can proceed.
					settings.requestLocks.release(pageRequest, response);
				}
			}
		}
		finishRequest();
	}

/**
* See if the request can be served from cache.
*/
	protected boolean resolveCache()
		throws IOException {

		String contentType, lastModified;
		long ttl = 0;
		long validated = -1;
		long fileTime, nowTime;
		File cacheFile;
		CacheMissException missEx;
		StatusException statusEx;
		StringBuilder message;

		// cacheFlags and response are reset so values from an earlier request on this handler
		// cannot leak in.
		cacheFlags = 0;
		response = null;
		// Without a cache, a directory gets a redirect to its slash form, a missing page inside an
		// existing folder gets a listing, and any other missing file gets the denied page.
		// Returning true tells process to call sendResponse.
		if (!config.cacheEnabled) {
			if (pageRequest.isDirectory) {
				sendRedirect(new StringBuilder(100).append(
					location).append('/'));
				return false;
			} else if (!pageRequest.isFile) {
				if (location.getPage() == null &&
					pageRequest.file.getParentFile().isDirectory()) {
					// A cached folder without its index page: list it
					response = (bodySource = new DirectoryLister(
						pageRequest.file.getParentFile())).response;
					return true;
				}
				handleDenied();
				return false;
			}
			cacheState = (
				config.revalidate && config.altRoot != null
			) ? 1 : 0;
			prepareResponse(config.compressOutput && AppSettings.markEnabled);
			return true;
		}
		// Serializes concurrent requests for the same lock key before the cache file is read or
		// replaced.
		waitForLock();

		// Leaves response null when there is no cached answer, which keeps ttl at 0 and skips the
		// freshness branch.
		prepareResponse(config.compressOutput && AppSettings.markEnabled);
		if (response != null) {
			// The TTL depends on the cached content type. validated keeps the cached length when
			// revalidation by length is on for that class, and -1 turns that check off.
			if ((contentType = response.contentType) == null) {
				ttl = config.defaultTtl;
			} else if ("text/html".equals(contentType)) {
				ttl = config.htmlTtl;
				if (config.htmlRevalidate) {
					validated = response.contentLength();
				}
			} else {
				ttl = config.otherTtl;
				if (config.otherRevalidate) {
					validated = response.contentLength();
				}
			}
			cacheState = config.revalidate ? 1 : 0;
		} else {
			cacheState = 0;
		}
		if (ttl != 0 && !headers.hasValue("Pragma", "no-cache") &&
			!headers.hasValue("Cache-Control", "max-age=0")) {
			fileTime = (cacheFile = pageRequest.file).lastModified();
			nowTime = System.currentTimeMillis();
			// Example: file time 10000, ttl 5000 and now 14000 give 15000 >= 14000, so the copy is
			// fresh; a cached 302 is never treated as fresh.
			if (fileTime + ttl >= nowTime && !response.hasStatus(302)) {
				// Cached copy is still fresh
				cacheState = 2;
				return true;
			}
			try {
				if ((lastModified = response.getHeader(
					"Last-Modified")) != null) {
					// The cached Last-Modified becomes a conditional request, so the server can
					// answer 304.
					headers.setValue("If-Modified-Since", lastModified);
				}
				addRequestHeaders();
				sendRequest();
				++revalidationCount;
				// Three answers count as unchanged: 304, an identical Last-Modified, or an
				// identical length when validated is set. Each restarts the TTL by moving the file
				// time to now and reuses the cached response with cacheFlags 1. Any other answer
				// is new content, so isFile is cleared and cacheFlags becomes 3.
				if (response.hasStatus(304)) {
					try {
						cacheFile.setLastModified(nowTime);
					} catch (Exception ignored) {}
					cacheFlags = 1;
					cacheState = 2;
					response = cachedEntry.response;
				} else if (lastModified != null &&
					lastModified.equals(response.getHeader("Last-Modified"))) {
					try {
						cacheFile.setLastModified(nowTime);
					} catch (Exception ignored) {}
					cacheFlags = 1;
					cacheState = 2;
					// The upstream body is closed because the cached copy is sent instead.
					bodySource.close();
					response = cachedEntry.response;
				} else if (validated != -1 &&
					validated == response.contentLength()) {
					touch(cacheFile);
					cacheFlags = 1;
					cacheState = 2;
					bodySource.close();
					response = cachedEntry.response;
				} else {
					pageRequest.isFile = false;
					cacheFlags = 3;
				}
			} catch (Exception ex) {
				if (bodySource != null) {
					bodySource.close();
				}
				cacheState = 2;
				if (ex instanceof CacheMissException) {
					if ((missEx = (CacheMissException)ex).isFatal()) {
						sendException(ex);
					} else {
						if (settings.logging) {
							logException(null, missEx);
						}
						response = bodySource.response;
						writeResponse();
						if (missEx.body != null) {
							outputStream.write(missEx.body.getBytes());
						}
						outputStream.flush();
					}
					return false;
				}
				if (settings.logging) {
					logException(Messages.get(1094), ex);
				}
				response = cachedEntry.response;
			}
			return true;
		}
		// Reached when the TTL is 0 or the client forced a reload: the request always goes
		// upstream without If-Modified-Since, and cacheFlags is 3 when a cached file existed and 1
		// otherwise.
		try {
			headers.remove("If-Modified-Since");
			addRequestHeaders();
			sendRequest();
			++revalidationCount;
			cacheFlags = pageRequest.isFile ? 3 : 1;
			pageRequest.isFile = false;
			return true;
		} catch (Exception ex) {
			if (bodySource != null) {
				bodySource.close();
			}
			if (ex instanceof CacheMissException) {
				if ((missEx = (CacheMissException)ex).isFatal()) {
					sendException(ex);
				} else {
					if (settings.logging) {
						logException(null, missEx);
					}
					response = bodySource.response;
					writeResponse();
					if (missEx.body != null) {
						outputStream.write(missEx.body.getBytes());
					}
					outputStream.flush();
				}
				return false;
			}
			// When the web server fails but a cached file exists, the cached response is served
			// with cacheState 2.
			if (pageRequest.isFile) {
				if (settings.logging) {
					logException(Messages.get(1094), ex);
				}
				response = cachedEntry.response;
				cacheState = 2;
				return true;
			}
			// With nothing cached, the client gets a 404 page carrying the StatusException's
			// status and message, or a generic message.
			cacheState = 0;
			message = new StringBuilder(100);
			if (ex instanceof StatusException) {
				statusEx = (StatusException)ex;
				if (settings.logging) {
					logEvent(statusEx.getMessage(), null);
				}
				message.append(statusEx.status).append(' ').append(
					statusEx.getMessage());
			} else {
				message.append(Messages.get(413));
				if (settings.logging) {
					logException(Messages.get(413), ex);
				}
			}
			sendError(message.toString(), false);
			if (settings.logRequests) {
				Logger.instance.logRequest(this);
			}
			return false;
		}
	}

	/**
	 * Writes the answer that resolveCache or prepareResponse left in response, choosing the body
	 * handling by status code.
	 */
	private void sendResponse()
		throws IOException {
		FileEntry[] dirEntries;
		FileEntry dirEntry;
		int dirCount, i;
		String content, expires;
		long lastModified;
		StringBuilder buf;
		ResponseBody thisBody;
		ReplayableBody body;
		// For method code 3 only the head is written. If there is no response yet, a 200 is made
		// up with no-cache headers and, for a local file, that file's length.
		if (headers.hasMethod(3)) {
			if (response == null) {
				// Empty 200 OK
				response = new HttpResponse(200);
				if (pageRequest.isFile) {
					lastModified = pageRequest.file.lastModified();
					response.setLength((int)pageRequest.file.length());
				} else {
					lastModified = System.currentTimeMillis();
				}
				expires = response.formatDate(lastModified);
				response.setHeader("Expires", expires);
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Cache-Control", "no-cache");
			}
			writeResponse();
			return;
		}
		switch (response.statusCode) {
		// HTML (unless skipped) and XHTML go through serveContent. XML is sent unfiltered, whole
		// and with an exact Content-Length. Every other type is passed through sendBody. Bit 8 of
		// cacheFlags marks a gzip body and bit 4 a plain one.
		case 200 : // Clean response
			content = response.contentType;
			if ("text/html".equals(content) && !pageRequest.isSkipped()) {
				serveContent();
			} else if ("application/xhtml+xml".equals(content)) {
				serveContent();
			} else if ("text/xml".equals(content)) {
				if (pageRequest.isFile) {
					writeResponse();
					cachedEntry.writeTo(outputStream);
				} else {
					if (pageRequest.useGzip()) {
						cacheFlags |= 8;
						thisBody = bodySource.gzipBody(pageRequest.encodingHint());
					} else {
						cacheFlags |= 4;
						thisBody = bodySource.body();
					}
					response.setLength(thisBody.length());
					response.setConnection(headers.connectionValue());
					response.removeHeader("Transfer-Encoding");
					try {
						writeResponse();
						outputStream.write(thisBody.bytes);
						outputStream.flush();
					} catch (Exception ignored) {
					}
				}
			} else {
				sendBody();
			}
			if (settings.runAfterSend) {
				afterSend();
			}
			break;
		// 399 marks a DirectoryLister answer. It is turned into an XHTML table: a parent link
		// unless at "/", then one pass for directories and one for files.
		case 399 : // General banner response (dir listing)
			dirEntries = ((DirectoryLister)bodySource).entries();
			buf = new StringBuilder(2000).append(
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML"
				).append(
				" 1.0 Transitional//EN\" \"http://www.w3.org/TR/"
				).append(
				"xhtml1/DTD/xhtml1-transitional.dtd\">\n<html xm"
				).append(
				"lns='http://www.w3.org/1999/xhtml'><head><meta "
				).append(
				"http-equiv='Content-Type' content='text/html; "
				).append(
				"charset=UTF-8' /><link href='http://"
				);
			settings.appendHost(buf);
			buf.append(
				"/favicon.ico' rel='shortcut icon' /><title>"
				).append(
				DirectoryPageRenderer.escapeHtml(location)).append(
				"</title><style type='text/css'><!--\n"
				).append(
				"table{text-align:left;}td{margin:0px; padding:0"
				).append(
				"px 0px 0px 10px;}.r{text-align:right;}\n--></st"
				).append(
				"yle></head><body><table>"
				);
			if (!"/".equals(location.path())) {
				buf.append("<tr><td><a href='..'>..</a></td></tr>");
			}
			dirCount = dirEntries.length;
			for (i = 0; i < dirCount; ++i) {
				if ((dirEntry = dirEntries[i]).isDirectory) {
					buf.append(
						"<tr><td><a href='").append(dirEntry.href(
						)).append("/'>").append(dirEntry).append("/</a></td>"
						).append(
						"<td class='r'>0</td><td>");
					if (dirEntry.description != null) {
						buf.append(dirEntry.description);
					}
					buf.append("</td></tr>");
				}
			}
			for (i = 0; i < dirCount; ++i) {
				if (!(dirEntry = dirEntries[i]).isDirectory) {
					buf.append(
						"<tr><td><a href='").append(
						dirEntry.href()).append("'>"
						).append(dirEntry).append("</a></td><td class='r'>");
					// Only positive sizes are printed; the cell is left empty otherwise.
					if (dirEntry.size > 0) {
						buf.append(dirEntry.size);
					}
					buf.append(
						"</td><td>");
					if (dirEntry.description != null) {
						buf.append(dirEntry.description);
					}
					buf.append("</td></tr>");
				}
			}
			content = buf.append("</table></body></html>").toString();
			response.statusCode = 200;
			response.setLength(content.length());
			response.setConnection(headers.connectionValue());
			// sendText replaces response with a new 200 whose Content-Length is the UTF-8 byte
			// count of the page.
			sendText(content);
			if (settings.runAfterSend) {
				afterSend();
			}
			break;
		// A 302 without a usable redirect target becomes a not-found page. Otherwise only the head
		// is written: non-text bodies are saved with prepare, text bodies are read and dropped
		// with the length set to 0, and an unknown length such as -1 is also set to 0.
		case 302 : // Redirect message
			if (findRedirect() == null) {
				headers.setConnectionValue("close");
				sendNotFound();
				break;
			}
			if (response.hasHeaderValue("Transfer-Encoding", "chunked")) {
				if (!response.startsWithType("text/")) {
					bodySource.prepare(); // Save the body
				} else {
					response.removeHeader("Transfer-Encoding");
					bodySource.body();
					response.setLength(0);
				}
			} else if ((i = response.contentLength()) > 0) {
				if (!response.startsWithType("text/")) {
					bodySource.prepare(); // Save the body
				} else {
					bodySource.body();
					response.setLength(0);
				}
			} else if (i != 0) {
				response.setLength(0);
			}
			writeResponse();
			break;
		// Turns proxy authentication on and clears stored credentials so the next request captures
		// them again, then continues into the generic branch.
		case 407 : // Proxy authorization required
			config.proxyAuthEnabled = true;
			config.proxyAuthorization = null;
		default : // Generic response
			// A generic status for a local file shows the denied page instead of relaying it.
			if (pageRequest.isFile) {
				handleDenied();
				break;
			}
			// Chunked text is read whole and resent with an exact length; chunked non-text is
			// saved and streamed. Both close the connection because there is no chunk framing.
			if (response.hasHeaderValue("Transfer-Encoding", "chunked")) {
				if (response.startsWithType("text/")) {
					thisBody = bodySource.body();
					response.removeHeader("Transfer-Encoding");
					response.setLength(thisBody.length());
					response.setConnection("close");
					writeResponse();
					outputStream.write(thisBody.bytes);
					outputStream.flush();
				} else {
					bodySource.prepare(); // Save the body
					response.setConnection("close");
					writeResponse();
					bodySource.writeTo(outputStream);
				}
			} else if (response.contentLength() != -1) {
				response.setConnection(headers.connectionValue());
				if (bodySource instanceof ReplayableBody) {
					body = (ReplayableBody)bodySource;
					response.setConnection("close");
					response.removeHeader("Keep-Alive");
					if (body.bytes != null) {
						response.setLength(body.bytes.length);
					} else {
						response.removeHeader("Content-Length");
					}
					writeResponse();
					if (body.bytes != null) {
						outputStream.write(body.bytes);
					}
				} else {
					response.setConnection("close");
					writeResponse();
					bodySource.writeTo(outputStream);
				}
				outputStream.flush();
			} else if (response.startsWithType("text/")) {
				thisBody = bodySource.body();
				response.setLength(thisBody.length());
				response.setConnection("close");
				writeResponse();
				outputStream.write(thisBody.bytes);
				outputStream.flush();
			} else {
				bodySource.prepare(); // Save the body
				writeResponse();
				try {
					bodySource.writeTo(outputStream);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (settings.logRequests) {
				Logger.instance.logRequest(this);
			}
			if (settings.logging) {
				logEvent("", new StringBuilder(" (").append(
					response.statusCode).append(')').toString());
			}
			break;
		}

	}

	/**
	 * Filters an HTML body in memory and sends it with an exact length. It first decides whether
	 * filtering is needed and may compare against an alternate-root or cached copy.
	 */
	private void serveContent()
		throws IOException {

		int filterIndex, transferMode;
		boolean skipFilter = false;
		boolean valid;
		ResponseBody thisBody;
		RequestContext altRequest;
		ProbeRequest altProbe;
		UrlPattern[] filters;
		UrlPattern filter;
		StringBuilder buf;
		String reason;

		// Patterns are checked from last to first; the first one matching domain, path and query
		// excludes the page from filtering and from comparison.
		if (config.filters != null) {
			filters = config.filters;
			filterIndex = filters.length;
			while (filterIndex-- > 0) {
				filter = filters[filterIndex];
				if (filter.matchesDomain(pageRequest.domain) &&
					filter.matchesPath(pageRequest.path) &&
					filter.matchesQuery(pageRequest.query)) {
					// Page is excluded from filtering
					cacheState = 0;
					skipFilter = true;
					break;
				}
			}
		}
		// With no link rewriting, no comparison, no pending marks and caching effectively off
		// (disabled, size <= 0 or timeout <= 0), the body is streamed unchanged.
		if (!config.rewriteLinks && cacheState == 0 &&
			(!config.cacheEnabled || config.maxCacheSize <= 0 ||
			config.timeoutSeconds <= 0) && pendingMarks == null) {
			sendBody();
			if (settings.logOutput && !pageRequest.isFile) {
				Logger.instance.logRequest(headers);
			}
			return;
		}
		// Created on first use and kept for later requests on this handler.
		if (filterChain == null) {
			filterChain = new FilterChain(this);
		}
		if (cacheState != 0) {
			try {
				thisBody = null;
				// With an alternate root, method code 1 and a page under the first root, the same
				// location is resolved against the alternate root and read; its body counts only
				// on a 200. Otherwise only cacheState 1 for a non-local page uses the cached body,
				// so cacheState 2 without an alternate root ends up 0.
				if (config.altRoot != null && headers.hasMethod(1)) {
					if (pageRequest.file.toString().startsWith(
						config.roots[0].toString())) {
						altRequest = new RequestContext(
							location,
							config.altRoot,
							config.docRoot,
							config.defaultFile,
							config.maxCacheSize,
							config.indexFiles);
						altRequest.resolve();
						altRequest.mapToFile();
						altRequest.locate();
						if (altRequest.isFile) {
							altProbe = new ProbeRequest();
							try {
								if (altProbe.read(
									altRequest.file, "keep-alive"
									).statusCode == 200) {
									thisBody = altProbe.body();
								}
							} finally {
								altProbe.close();
							}
						}
					}
				} else if (cacheState == 1 &&
					!pageRequest.isFile) {
					thisBody = cachedEntry.body();
				}
				// Comparison stays on only when a body was found and the chain accepts it; any
				// failure turns it off.
				cacheState = thisBody != null && filterChain.accepts(thisBody) ? 1 : 0;
			} catch (Exception ignored) {
				cacheState = 0;
			}
		}
		// The body to filter is the cache entry for a local file, otherwise the upstream body in
		// gzip or plain form.
		if (pageRequest.isFile) {
			thisBody = cachedEntry.body();
		} else if (pageRequest.useGzip()) {
			cacheFlags |= 8;
			thisBody = bodySource.gzipBody(pageRequest.encodingHint());
		} else {
			cacheFlags |= 4;
			thisBody = bodySource.body();
		}
		try {
			valid = filterChain.apply(thisBody, location, config);
			filterChain.finish();
			if (!skipFilter && filterChain.isActive()) {
				if (valid) {
					// Maps cacheFlags to a transfer mode: 0 gives 3 and 1 gives 2; any value with
					// bit 2 set, such as 3 or 7, gives 1; the rest, such as 4, 5 or 8, give 0.
					transferMode = cacheFlags == 0 ? 3 : (
						cacheFlags == 1 ? 2 : (
						(cacheFlags & 2) != 0 ? 1 : 0));
					// Pending marks come first and are cleared so they apply once. Then comparison
					// output, framed or plain depending on rewriteLinks. Otherwise, with rewriting
					// on, only the frame is added.
					if (pendingMarks != null) {
						filterChain.applyMarks(
							config.rewriteLinks, pendingMarks, transferMode);
						pendingMarks = null;
					} else if (cacheState == 1) {
						if (config.rewriteLinks) {
							filterChain.emitWithFrame(transferMode);
						} else {
							filterChain.emitPlain(transferMode);
						}
					} else if (config.rewriteLinks) {
						filterChain.emitFrameOnly(transferMode);
					}
				} else {
					// An invalid result is only logged, with the body's reason when it has one.
					buf = new StringBuilder(50).append(" (").append(
						Messages.get(1070));
					if ((reason = thisBody.reason) != null) {
						buf.append(": ").append(reason);
					}
					buf.append(')');
					if (settings.logging) {
						logEvent(null, buf.toString());
					}
				}
			}
		} catch (Throwable ignored) {
		}
		// The body goes out in one piece, so its exact length replaces any Transfer-Encoding.
		response.setLength(thisBody.length());
		response.setConnection(headers.connectionValue());
		response.removeHeader("Transfer-Encoding");
		try {
			writeResponse();
			outputStream.write(thisBody.bytes);
			outputStream.flush();
		} catch (Exception ignored) {
		}
		throttle(config.timeoutSeconds);
		if (settings.logOutput && !pageRequest.isFile) {
			Logger.instance.logRequest(headers);
		}
	}

/**
* Just transfer the server answer to the client.
*/
	private void sendBody()
		throws IOException {

		boolean ok;

		// Relays the body without filtering: a local file is copied from the cache entry, and a
		// chunked upstream body is saved before the head is written.
		if (pageRequest.isFile) {
			writeResponse();
			cachedEntry.writeTo(outputStream);
			return;
		}
		if (response.hasHeaderValue("Transfer-Encoding", "chunked")) {
			bodySource.prepare(); // Save the body
		}
		if (pageRequest.useGzip()) {
			bodySource.prepareEncoded(pageRequest.encodingHint());
		}
		try {
			writeResponse();
			ok = true;
		} catch (Exception ignored) {
			ok = false;
		}
		// If the head could not be written, no body is sent and the response is marked close.
		if (ok) {
			if (pageRequest.useGzip()) {
				cacheFlags |= 8;
				// Chunked output is used only when there is no timeout and chunkedOutput is set.
				bodySource.writeTo(outputStream, pageRequest.encodingHint(),
					config.timeoutSeconds == 0 && config.chunkedOutput);
				return;
			}
			cacheFlags |= 4;
			bodySource.writeTo(outputStream);
			return;
		}
		if (pageRequest.useGzip()) {
			cacheFlags |= 8;
			bodySource.prepareEncoded(pageRequest.encodingHint());
		}
		response.setConnection("close");
	}

	/**
	 * Reads the request line, then header lines until readLine returns null. An empty stream
	 * raises an exception with a null message, and any failure is rethrown unchecked.
	 */
	protected final void readRequest() {
		try {
			int length;
			LineReader requestReader;
			String header, request;

			// Config is refreshed from settings on every request, so setting changes take effect
			// per request.
			config = settings.config;
			if ((request = (requestReader = new LineReader(inputStream))
				.readLine()) == null) {
				throw new Exception((String)null);
			}
			headers = secure ?
				new StrictHeaders() : new LenientHeaders();
			while ((header = requestReader.readLine()) != null) {
				headers.addLine(header);
			}
			location = headers.parseUri(request.trim());
			// Example: Content-Length 100 with only 60 bytes before end of stream stores a 60-byte
			// copy flagged as short; a read error drops Content-Length instead.
			if ((length = headers.contentLength()) > 0) {
				try {
					byte[] postData = new byte[length];

					length = inputStream.readNBytes(postData, 0, length);
					if (length == postData.length) {
						headers.setBody(postData, false);
					} else {
						byte[] shortData = new byte[length];

						System.arraycopy(
							postData, 0, shortData, 0, shortData.length);
						headers.setBody(shortData, true);
					}
				} catch (Exception ignored) {
					headers.remove("Content-Length");
				}
			}
			++requestCount;
		} catch (final Throwable proxyx) {
			throw sneakyThrow(proxyx);
		}
	}

	/**
	 * Writes and flushes the serialized head only; callers write any body afterwards.
	 */
	protected final void writeResponse() {
		try {
			final byte[] headerBytes = response.toBytes();
			outputStream.write(headerBytes);
			outputStream.flush();
		} catch(final Throwable proxyx) {
			throw sneakyThrow(proxyx);
		}
	}

	private void sendText(String text)
		throws UnsupportedEncodingException {
		// Always uses UTF-8 charset
		sendBytesWithCharset(text.getBytes("UTF-8"), "text/html", "UTF-8");
	}

	final void sendBytes(final byte[] content, final String mimeType) {
		sendBytesWithCharset(content, mimeType, null);
	}

	/**
	 * Builds a fresh 200; without parsed headers the connection is set to close. Failures reach
	 * the caller unchecked through sneakyThrow.
	 */
	private void sendBytesWithCharset(
			final byte[] content, final String mimeType, final String charSet) {
		try {
			response = new HttpResponse(200);
			if (mimeType != null) {
				response.setContentType(mimeType, charSet);
			}
			response.setConnection(
				headers != null ? headers.connectionValue() : "close");
			response.setLength(content.length);
			try {
				writeResponse();
				outputStream.write(content);
				outputStream.flush();
			} catch(final Exception ioex) {
				throw ioex;
			}
		} catch(final Throwable proxyx) {
			throw sneakyThrow(proxyx);
		}
	}

	final void sendHtml(String text)
		throws UnsupportedEncodingException {

		sendStatusBytes(200, text.getBytes("UTF-8"),
			"text/html", "UTF-8");
	}

	final void sendStatusText(int status, String text)
		throws UnsupportedEncodingException {

		sendStatusBytes(status, text.getBytes("UTF-8"),
			"text/html", "UTF-8");
	}

	/**
	 * Same as sendBytesWithCharset but with any status, a required content type and no-cache
	 * headers; headers must not be null.
	 */
	final void sendStatusBytes(int statusCode, byte[] content,
		String mimeType, String charSet) {

		try {
			response = new HttpResponse(statusCode);
			response.setContentType(mimeType, charSet);
			response.setConnection(headers.connectionValue());
			response.setLength(content.length);
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			try {
				writeResponse();
				outputStream.write(content);
				outputStream.flush();
			} catch(Exception ioex) {
				throw ioex;
			}
		} catch(final Throwable proxyx) {
			throw sneakyThrow(proxyx);
		}
	}


/**
* Write a line to the log sink.
*/
	@Override
	public final void log(StringBuilder request) {

		// Takes the shared sink on first use.
		if (logSink == null) {
			logSink = LogSink.instance;
		}
		logSink.write(request.append('\n').toString());
	}

	/**
	 * Prepares the headers sent upstream. Conditional and range headers except If-Modified-Since
	 * are removed, so the web server answers with a whole body; resolveCache sets or removes
	 * If-Modified-Since itself.
	 */
	private void addRequestHeaders() {
		// Add User-Agent
		if (config.rewriteUserAgent) {
			HeaderField uaHeader = headers.get("User-Agent");
			if (uaHeader == null) {
				// Mode 1 replaces the User-Agent. Otherwise the configured string is appended to
				// the client's value, or a compatible prefix is added when the header is absent.
				headers.putHeader("User-Agent", config.userAgentMode == 1 ?
					config.userAgent : (new StringBuilder(120
					).append("Mozilla/4.0 (compatible) "
					).append(config.userAgent).toString()));
			} else {
				uaHeader.value = (
					config.userAgentMode == 1 ? config.userAgent : (
					new StringBuilder(120).append(uaHeader.value).append(
					' ').append(config.userAgent).toString()));
			}
		}
		if (config.stripReferer) {
			String referer = headers.getValue("Referer");
			// The Referer is kept when it is missing or contains the host followed by a dot; for
			// host "example.org", a Referer containing "example.org." stays and any other is
			// removed.
			if (referer == null ||
				referer.indexOf((new StringBuilder(20).append(
				location.host).append('.').toString())) != -1) {
			} else {
				headers.remove("Referer");
			}
		}
		if (!config.keepCookies) {
			headers.remove("Cookie");
		}
		headers.normalize();
		headers.remove("If-Match");
		headers.remove("If-None-Match");
		headers.remove("If-Unmodified-Since");
		headers.remove("If-Range");
		headers.remove("Range");
		headers.remove("Keep-Alive");
		// Tokens split on commas and spaces, and only letters are kept, in lower case. So
		// "gzip;q=1.0" reads as "gzipq" and counts as another encoding.
		String encoding = headers.getValue("Accept-Encoding");
		if (encoding != null) {
			StringBuilder algo = new StringBuilder();
			int len = encoding.length();
			char chr;
			boolean isGzip = false;
			boolean isDeflate = false;
			boolean isOther = false;
			String thisAlgo;

			for (int i = 0; i < len; ++i) {
				if ((chr = encoding.charAt(i)) == ',' || chr == ' ') {
					if (algo.length() > 0) {
						if ("gzip".equals(thisAlgo = algo.toString())) {
							isGzip = true;
						} else if ("deflate".equals(thisAlgo)) {
							isDeflate = true;
						} else {
							isOther = true;
						}
						algo.setLength(0);
					}
				} else if (chr >= 'a' && chr <= 'z') {
					algo.append(chr);
				} else if (chr >= 'A' && chr <= 'Z') {
					algo.append((char)(chr - 'A' + 'a'));
				}
			}
			if (algo.length() > 0) {
				if ("gzip".equals(thisAlgo = algo.toString())) {
					isGzip = true;
				} else if ("deflate".equals(thisAlgo)) {
					isDeflate = true;
				} else {
					isOther = true;
				}
			}
			// The header is rewritten only if some other encoding appeared. Example: "gzip,
			// deflate, br" becomes "gzip,deflate". With only gzip and deflate listed, the header
			// is left unchanged.
			if (isOther) {
				algo.setLength(0);
				if (isGzip) {
					algo.append("gzip");
					if (isDeflate) {
						algo.append(',');
					}
				}
				if (isDeflate) {
					algo.append("deflate");
				}
				headers.setValue("Accept-Encoding", algo.toString());
			}
		}
	}

	protected final boolean isAllowedClient() {
		byte[] clientAddress, myAddress;
		if (0 == settings.clientFilterMode) {
			if ((clientAddress = socket.getInetAddress().getAddress()
				)[0] == 127 && clientAddress[1] == 0 &&
				clientAddress[2] == 0 && clientAddress[3] == 1) {
				// Client is 127.0.0.1, localhost
				return true;
			}
			try {
				myAddress = InetAddress.getLocalHost().getAddress();
				if (clientAddress[0] != myAddress[0] ||
					clientAddress[1] != myAddress[1] ||
					clientAddress[2] != myAddress[2] ||
					clientAddress[3] != myAddress[3]) {
					// Client is something else
					return false;
				}
			} catch (Exception ex) {
				try {
					myAddress = socket.getLocalAddress().
						getAddress();
					if (clientAddress[0] != myAddress[0] ||
						clientAddress[1] != myAddress[1] ||
						clientAddress[2] != myAddress[2] ||
						clientAddress[3] != myAddress[3]) {
						// Client is something else
						return false;
					}
				} catch (Exception fatal) {
					return false;
				}
			}
			return true;
		} else if (1 == settings.clientFilterMode) {
			int b0, b1, b2, b3;
			clientAddress = socket.getInetAddress().getAddress();
			b0 = clientAddress[0] & 0xff;
			b1 = clientAddress[1] & 0xff;
			b2 = clientAddress[2] & 0xff;
			b3 = clientAddress[3] & 0xff;
			AllowedRange[] ranges = settings.allowedRanges;
			int i;
			AllowedRange range;
			if (ranges != null && (i = ranges.length) != 0) {
				while (i-- > 0) {
					range = ranges[i];
					if (b0 >= range.from0 && b1 >= range.from1 &&
						b2 >= range.from2 && b3 >= range.from3 &&
						b0 <= range.to0 && b1 <= range.to1 &&
						b2 <= range.to2 && b3 <= range.to3) {
						return true;
					}
				}
			}
		} else { // allowAll
			return true;
		}
		return false;
	}

	/**
	 * Closes the cache entry, body source, streams and socket, ignoring errors. Streams and socket
	 * are set to null so a second call skips them.
	 */
	public final void close() {
		cachedEntry.close();
		if (bodySource != null) {
			bodySource.close();
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch(Exception ioex) {}
			inputStream = null;
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch(Exception ioex) {}
			outputStream = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch(Exception ioex) {}
			socket = null;
		}
	}

/**
* Checks if the request was served completely
*/
	public final boolean isConnected() {
		// True only when both the request headers and the response report completion.
		return headers != null && headers.isComplete() &&
			response != null && response.isComplete();
	}

	/**
	 * Returns an empty map for a null or empty query. Keys and values are URL-decoded as UTF-8 and
	 * trimmed, and a value that fails to decode is kept raw.
	 */
	private static ParameterMap parseQuery(String query) {
		ParameterMap map, parsed;
		Map.Entry entry;
		Iterator it;

		map = new QueryParams(0);
		if (query == null || query.length() <= 0) {
			return map;
		}
		parsed = new QueryParams(0);
		parsed.parse(query);
		it = parsed.entries().entrySet().iterator();
		while (it.hasNext()) {
			String key, value;
			entry = (Map.Entry)it.next();
			key = (String)entry.getKey();
			if (key != null) {
				try {
					key = URLDecoder.decode(key, "UTF-8");
					key = key.trim();
				} catch (Exception ignored) {
				}
			}
			value = (String)entry.getValue();
			if (value != null) {
				try {
					value = URLDecoder.decode(value, "UTF-8");
					value = value.trim();
				} catch (Exception ignored) {
				}
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Returns true when it has answered the request itself. It returns false to let process
	 * continue, possibly after replacing location, headers or pageRequest.
	 */
	private boolean handleSpecialRequests()
		throws UnsupportedEncodingException {

		boolean isClient;
		String path, query, expires, found, domain, shortcut, search, pageText;
		StringBuilder buf;
		ParameterMap params;
		Map.Entry single;
		Set domainList;
		DirectoryPageRenderer browser;
		int fileAt, pointer, kind;
		File reportFile;

		// A registered custom hook turns off every built-in page.
		if (CustomPages.hook != null) {
			return false;
		}
		final String ownPath = location.hasScheme(3) ?
			"https://assistant-home.example/" : "http://assistant-home.example/";
		// Built-in pages are served for the default scheme or the own host when allowed. Other
		// hosts get them only for the home path or a mark query, and then with isClient false.
		if (!(isClient = location.hasScheme(settings.defaultScheme))) {
			if (!settings.allowSelf ||
				!settings.ownHost.equals(location.host)) {
				if (!location.matchesHome(settings.homePath) && !String.valueOf(
					location.getQuery()).matches("mark=.+&file=.*")) {
					return false;
				}
			} else {
				isClient = true;
			}
		}
		// Method code 3 gets only a no-cache HTML head.
		if (headers.hasMethod(3)) {
			response = new HttpResponse(200);
			response.setConnection(headers.connectionValue());
			response.setContentType("text/html", null);
			expires = response.formatDate(System.currentTimeMillis());
			response.setHeader("Expires", expires);
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			writeResponse();
			return true;
		}
		if (pageRequest.isRestricted()) {
			path = location.path();
			if (path.startsWith("/WebAssistant/history/")) {
				// New URL for history links
				path = path.substring(22);
				buf = (new StringBuilder(200).append(
					"http://"));
				settings.appendHost(buf);
				sendRedirect(buf.append("/history/").append(
					path));
				return true;
			}
		}
		params = parseQuery(query = location.getQuery());
		if (params.has("mark") && params.has("file")) {
			// A position of at least 6 leaves room for "mark=x" before "&file=".
			if ((fileAt = query.indexOf("&file=")) >= 6) {
				params.clear();
				params.parse(query.substring(0, fileAt));
				if (AppSettings.markEnabled) {
					path = params.get("mark", null);
					try {
						path = URLDecoder.decode(path, "UTF-8");
					} catch (Exception ignored) {
					}
					// "Foo+Bar" becomes the marks ["foo", "bar"]. The query then becomes the text
					// after "&file=", and false is returned so that target is served normally.
					pendingMarks = path.replace('+', ' ').toLowerCase().split(" ");
				} else {
					pendingMarks = null;
				}
				location.setQuery(query.substring(fileAt + 6));
				pageRequest.reset(null);
				return false;
			}
		} else if (params.has("pointer") && params.has("file") &&
			(fileAt = query.indexOf("&file=")) >= 9) {
			params.clear();
			params.parse(query.substring(0, fileAt));
			if ((pointer = params.getInt("pointer", -1)) != -1) {
				path = query.substring(fileAt + 6);
				try {
					path = URLDecoder.decode(path,
						"UTF-8");
				} catch (Exception ignored) {
				}
				// Only the history, mirror and update prefixes are handled here; other paths fall
				// through to the directory browser.
				kind = -1;
				if (path.startsWith("history/")) {
					kind = 0;
				} else if (path.startsWith("mirror/")) {
					kind = 1;
				} else if (path.startsWith("update/")) {
					kind = 2;
				}
				if (kind != -1) {
					if (AppSettings.pointerDisabled) {
						sendHtml(kind == 0 ?
							HtmlPages.messagePage(404,
							Views.historyView,
							"urlHistory", 385, ownPath
							) : (kind == 1 ?
							HtmlPages.messagePage(286,
							Views.mirrorView, null,
							384, ownPath) :
							HtmlPages.messagePage(148,
							Views.updateView, null,
							383, ownPath)));
						return true;
					}
					reportFile = null;
					if (kind == 0) { // History
						if (path.equals("history/offline")) {
							reportFile = Logger.offlineDir;
						} else if (path.equals(
							"history/online")) {
							reportFile = Logger.onlineDir;
						}
					}
					if (reportFile == null) {
						reportFile =
							new File(settings.dataDir,
							new StringBuilder(
								"report/").append(
								path).
								toString());
					}
					// Paths other than the two history directories must resolve inside
					// dataDir/report, so "history/../../x" is rejected with an exception page.
					try {
						if (reportFile != Logger.offlineDir && reportFile != Logger.onlineDir &&
							!isWithin(reportFile, new File(
							settings.dataDir, "report"))) {
							throw new IOException(path);
						}
						LenientHeaders record = new HistoryReader().read(reportFile, pointer);
						if (record == null) {
							sendHtml(
								kind == 0 ?
								HtmlPages.linkErrorPage(
								Messages.get(
								404),
								Views.historyView,
								"urlHistory",
								ownPath) : (kind ==
								1 ?
								HtmlPages.linkErrorPage(
								Messages.get(
								286),
								Views.mirrorView,
								null, null) :
								HtmlPages.linkErrorPage(
								Messages.get(
								148),
								Views.updateView,
								null, null)));
							return true;
						}
						// The recorded request replaces the current one, and false lets process
						// serve it.
						location = (headers = record).location;
						pageRequest = new RequestContext(
							location,
							config.roots,
							config.docRoot,
							config.defaultFile,
							config.maxCacheSize,
							config.indexFiles);
						return false;
					} catch (Exception ex) {
						sendException(ex);
						return true;
					}
				}
			}
		}
		// Directory browser: path is host plus path of the resolved request.
		pageRequest.resolve();
		pageRequest.mapToFile();
		buf = new StringBuilder(150);
		path = buf.append(pageRequest.host).append(pageRequest.path).
			toString();
		browser = new DirectoryPageRenderer(this);
		query = takeParam(params, "html");
		// "html=index" redirects to the matching file in the roots when one is found.
		if (AppSettings.indexEnabled && "index".equals(query)) {
			// Index root
			buf = new StringBuilder(200);
			location.appendTo(buf);
			if ((found = browser.findFileInRoots(buf.toString(), path)) != null) {
				sendRedirect(found);
				return true;
			}
		}
		// A "dir" query answers with one of two GIF images, depending on whether the path exists
		// in the roots.
		if (params.has("dir")) {
			sendBytesWithCharset(
				ImageResources.images[AppSettings.indexEnabled &&
				browser.existsInRoots(path) ? 15 : 14],
				"image/gif", null);
			return true;
		}
		domain = takeParam(params, "domain");
		// "d" overrides "domain"; a domain with a single subdirectory redirects straight into it.
		query = takeParam(params, "d");
		if (query != null) {
			query = query.trim();
			if (query.length() > 0) {
				domain = query;
				if ((shortcut = browser.findSingleSubdir(domain)) != null) {
					sendRedirect(
						new StringBuilder(100).append(
						new UrlBuilder().resolve(domain,
						shortcut)).append('/').
						append(settings.homePath));
					return true;
				}
			}
		}
		params.remove("q2");
		params.remove("archiv");
		query = takeParam(params, "q");
		search = null;
		// A lone parameter with no value is taken as the search text; otherwise "q" is used.
		if (params.size() == 1) {
			single = (Map.Entry)params.iterator().next();
			if (single.getValue() == null) {
				search = ((String)single.getKey()).trim();
				if (search.isEmpty()) {
					search = null;
				}
			}
		}
		if (search == null && query != null) {
			search = query.trim();
			if (search.isEmpty()) {
				search = null;
			}
		}
		if (search != null) {
			try {
				search = URLDecoder.decode(search, "UTF-8");
			} catch (Exception ignored) {
			}
		}
		// Clients get the domain page; when there are more than maxDomains domains and no search,
		// the default domain is used as the search.
		if (isClient) {
			domainList = browser.listAllDirectories();
			if (search == null && domainList.size() >
				settings.maxDomains) {
				search = settings.defaultDomain;
			}
			pageText = browser.renderDomainPage(
				search, domain,
				domainList);
		} else {
			pageText = browser.renderDirectoryPage(
				search, path, params);
		}
		sendText(pageText);
		return true;
	}

	/**
	 * The separator is appended so that "/data/report2" does not count as inside "/data/report".
	 */
	private static boolean isWithin(File file, File base)
		throws IOException {

		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns the trimmed value, or null when it is empty. The parameter is removed only when it
	 * has a value, so a valueless key stays in the map.
	 */
	private static String takeParam(ParameterMap params, String name) {
		String value;

		if ((value = params.get(name, null)) != null) {
			value = value.trim();
			if (value.isEmpty()) {
				value = null;
			}
			params.remove(name);
		}
		return value;
	}

	/**
	 * Sends a 302 with an empty body; headers must already be parsed.
	 */
	final void sendRedirect(Object newLocation) {
		response = new HttpResponse(302);
		response.setHeader("Location", newLocation);
		response.setConnection(headers.connectionValue());
		response.setLength(0);
		writeResponse();
	}

	private void handleDenied()
		throws UnsupportedEncodingException {

		// handled becomes true when a blocking setting applies; the page then hides the disallowed
		// notice, and a refused request is logged as denied.
		boolean handled = false;
		if (settings.logging) {
			logEvent(Messages.get(1088),
				new StringBuilder(200).append(" > "
				).append(pageRequest.lockKey).toString());
		}
		if (settings.blockAll || (settings.blockNoHost &&
			location.firstSegment() != null) || (
			settings.blockNoQuery && location.getQuery() != null)) {
			handled = true;
		}
		sendError(Messages.get(414), !handled);
		if (!handled) {
			return;
		}
		if (!allowRequest()) {
			Logger.instance.logDenied(headers);
		}
	}

	/**
	 * Always status 404; a custom error page takes precedence over the generated one.
	 */
	private void sendError(String message, boolean disallowed)
		throws UnsupportedEncodingException {

		sendStatusText(404, (CustomPages.errorPage != null) ?
			CustomPages.errorPage :
			HtmlPages.notFoundPage(message, pageRequest,
			config.cacheEnabled, disallowed));
	}

	/**
	 * Logs the exception and sends a 404 page built from its message, unless a custom exception
	 * page is set.
	 */
	private void sendException(Exception ex)
		throws UnsupportedEncodingException {

		if (settings.logging) {
			logException(Messages.get(1069), ex);
		}
		sendStatusText(404, CustomPages.exceptionPage != null ?
			CustomPages.exceptionPage : HtmlPages.secureMessagePage(
			pageRequest, ex.getMessage()));
		if (settings.logRequests) {
			Logger.instance.logRequest(this);
		}
	}


	/**
	 * Logs the filter path and location, then sends the custom or generated filter page as a 404.
	 */
	private void sendNotFound()
		throws UnsupportedEncodingException {

		StringBuilder buf;

		if (settings.logging) {
			buf = newLog(300).append(Messages.get(1087));
			pageRequest.filter.appendPath(buf);
			buf.append(" > ").append(location);
			if (logSink == null) {
				logSink = LogSink.instance;
			}
			logSink.writeLine(buf.append('\n').toString());
		}
		sendStatusText(404, CustomPages.notFoundPage != null ?
			CustomPages.notFoundPage : HtmlPages.filterPage(pageRequest));
	}


/**
* Lock the requested URL, waiting up to 30 seconds for other
* concurrent requests to finish.
*/
	private void waitForLock() {
		RequestLock pageLocks;
		int pollCount = 0;
		final String key = pageRequest.lockKey;

		// The key is recorded as pending before locking. After a wait, locate runs again because
		// the file may have changed meanwhile.
		pendingKeys.add(key);
		if (!(pageLocks = settings.requestLocks).tryLock(key)) {
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (Exception ignored) {}
				// Polls once per second; after the 31st failed wait it releases the key and goes
				// on without the lock.
				if (++pollCount > 30) {
					pageLocks.release(pageRequest, null);
					break;
				}
				if (pageLocks.tryLock(key)) {
					break;
				}
			}
			pageRequest.locate();
		}
	}


	@Override
	public String toString() {
		return null;
	}

	/**
	 * The unchecked cast is erased, so checked exceptions pass through without being declared;
	 * callers write "throw sneakyThrow(...)" so the compiler sees the method end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T {
		throw (T)thrown;
	}
}
