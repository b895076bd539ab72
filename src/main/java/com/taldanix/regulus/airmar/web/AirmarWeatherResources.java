/*
 * Serves the weather page's static files from the class path under /airmarWx. processRequest
 * matches the request URI against pathPattern and treats the part after /airmarWx/ as the resource
 * name. FileCache.get keeps one entry per name behind a soft reference, so a file is read once and
 * reloaded only after the garbage collector clears it. Found files are written out with a
 * three-day cache header, missing ones get a 404, and non-matching URIs are redirected to the site
 * root.
 */
package com.taldanix.regulus.airmar.web;

import com.taldanix.regulus.web.RegulusAuthenticatedServlet;
import com.taldanix.util.FileUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Weather resources
 * 
 */

@WebServlet( name="AirmarWeatherResources",
         urlPatterns = { "/airmarWx/html/*", "/airmarWx/img/*", "/airmarWx/js/*", "/airmarWx/css/*"} )
public class AirmarWeatherResources extends RegulusAuthenticatedServlet
{
    
    private final String PATH = "PATH";
    // For /airmarWx/js/airmar.js the named group PATH captures js/airmar.js, which is then used as
    // the class path resource name.
    private final String regex = String.format( "/airmarWx/(?<%s>(?:html|img|js|css)/(?:[\\w.]*.(?:html|svg|js|css)))", PATH );
    private final Pattern pathPattern = Pattern.compile(regex);
 

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Matcher pathMatcher = pathPattern.matcher(request.getRequestURI());
        // find rather than matches, so the pattern may sit anywhere within the URI.
        if (pathMatcher.find())
        {
            FileCache fileCache = FileCache.get(pathMatcher.group(PATH));

            // Three days is 259200 seconds; the header is added before the existence check, so 404
            // replies carry it too.
            response.addHeader( "Cache-Control", "max-age=" + TimeUnit.DAYS.toSeconds(3));
            response.setContentType(fileCache.contentType);

            // Missing files are cached as well with exists false, so repeated misses reuse the
            // entry until the soft reference is cleared.
            if (!fileCache.exists)
            {
                response.setContentLength(0);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found: " + pathMatcher.group(PATH));
            }
            else
            {
                OutputStream out = response.getOutputStream();
                out.write(fileCache.body, 0, fileCache.body.length);
                // Stamped on each successful write of the cached bytes.
                fileCache.lastAccess = System.currentTimeMillis();
                FileUtilities.close(out);
            }
            
        }
        else
        {
            response.sendRedirect("/");
        }
    }
    
    
    private static class FileCache
    {
        // data...

        byte[] body;
        String contentType;

        FileCache(String fileName)
        {
            // Default for any name without a listed extension, which covers .html.
            contentType = "text/html;charset=UTF-8";

            if (fileName.endsWith(".png"))
                contentType = "image/png";
            
            else if (fileName.endsWith(".jpeg") || fileName.endsWith(".jpg"))
                contentType = "image/jpeg";
            
            else if (fileName.endsWith(".gif"))
                contentType = "image/gif";
            
            else if (fileName.endsWith(".css"))
                contentType = "text/css";
            
            else if (fileName.endsWith(".js"))
                contentType = "text/javascript";
            
            else if (fileName.endsWith(".svg"))
                contentType = "image/svg+xml";

            
            // Resolved through FileCache's class loader from the class path root; a null body
            // marks the entry as missing.
            body = FileUtilities.loadToByteArray(getClass().getClassLoader().getResource(fileName));

            if (body == null)
                exists = false;
        }
    

        // metrics...

        boolean exists = true;
        long lastAccess = System.currentTimeMillis();


        // construction...

        public static synchronized FileCache get(String fileName)
        {
            // A cleared soft reference is treated like no entry: a new FileCache is built and
            // stored over the stale reference, all under the class lock.
            SoftReference<FileCache> cachedRef = cache.get(fileName);
            FileCache fileCache = (cachedRef == null ? null : cachedRef.get());

            if (fileCache == null)
                cache.put(fileName, new SoftReference<>(fileCache = new FileCache(fileName)));

            return (fileCache);
        }

        private static final HashMap<String, SoftReference<FileCache>> cache = new HashMap<>();
    }


}
