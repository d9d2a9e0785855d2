package com.tellevel.dropbox;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Follows the redirects a file download may get (301, 302, 303, 307, 308 with a Location) for GET
 * and HEAD requests only, so uploads and file operations sent through the same client are never
 * re-sent elsewhere. A relative Location is resolved against the request's URL.
 */
public class DownloadUrlRedirectHandler implements RedirectHandler {

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_SEE_OTHER:
            case HttpStatus.SC_TEMPORARY_REDIRECT:
            case 308:
                break;
            default:
                return false;
        }
        if (response.getFirstHeader("Location") == null) {
            return false;
        }
        HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        if (request == null) {
            return true;
        }
        String method = request.getRequestLine().getMethod();
        return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
    }

    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
        Header location = response.getFirstHeader("Location");
        if (location == null) {
            throw new ProtocolException("Redirect without a Location header: " + response.getStatusLine());
        }
        URI uri;
        try {
            uri = new URI(DropboxUtil.encodeUrl(location.getValue().trim()));
        } catch (URISyntaxException e) {
            throw new ProtocolException("Invalid redirect URI: " + location.getValue(), e);
        }
        if (uri.isAbsolute()) {
            return uri;
        }
        HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        if (target == null || request == null) {
            throw new ProtocolException("Relative redirect without a target host: " + location.getValue());
        }
        try {
            URI requestUri = new URI(request.getRequestLine().getUri());
            URI absoluteRequestUri = URIUtils.rewriteURI(requestUri, target, true);
            return URIUtils.resolve(absoluteRequestUri, uri);
        } catch (URISyntaxException e) {
            throw new ProtocolException(e.getMessage(), e);
        }
    }
}
