package com.valvizo.servlet;

import com.valvizo.dispatch.WebDispatchHandler;
import com.valvizo.dispatch.view.ViewType;
import com.valvizo.dispatch.view.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the web pages (mounted at /dispatch and /action/*): each request gets a
 * WebDispatchHandler, which runs the actions it asks for, and the view the handler answers is
 * shown with the handler's cookies: a redirect to the request attribute "returnUri", or the HTML
 * template of the view (a resource of the servlet context) with its places filled in.
 * <p>
 * In a template, ${name.property} is the request attribute "name" (else "token", the logged-in
 * user's token, or "contextPath", else the request parameter "name"), then each property through its getter,
 * HTML-escaped; a map becomes hidden form fields. &lt;!--each:name.property--&gt;...&lt;!--end--&gt;
 * repeats its body for each element of a list, as ${item...}, or once when the value is true.
 */
public class WebDispatchServlet extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   /**
    * DOTALL lets a body span lines; the reluctant .*? ends a block at its first end marker, so
    * blocks cannot nest.
    */
   private static final Pattern EACH = Pattern.compile("<!--each:([\\w.]+)-->(.*?)<!--end-->", Pattern.DOTALL);
   /**
    * Only word characters and dots form a name; any other ${...} is written out unchanged.
    */
   private static final Pattern PLACE = Pattern.compile("\\$\\{([\\w.]+)\\}");

   @Override
   protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      WebDispatchHandler handler = new WebDispatchHandler(request, getServletContext());
      WebView view = handler.performDispatch();
      // Cookies go on before anything is written, because sendRedirect and the page body commit
      // the headers.
      for (Cookie cookie : handler.getCookies())
         response.addCookie(cookie);
      // Browsers and proxies keep no copy of the page, which can carry the logged-in user's token.
      response.setHeader("Cache-Control", "no-cache,no-store");

      if (view.getViewType() == ViewType.REDIRECT)
      {
         response.sendRedirect((String) request.getAttribute("returnUri"));
         return;
      }
      String template;
      try (InputStream in = getServletContext().getResourceAsStream(view.getPathName()))
      {
         if (in == null)
         {
            // A view without a template resource becomes a 404 for the client rather than an
            // exception.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No page for view " + view);
            return;
         }
         // Read as UTF-8 to match the content type declared below.
         template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      Map<String, Object> names = new HashMap<String, Object>();
      names.put("token", handler.getActionContext().getLoggedInUserToken());
      names.put("contextPath", request.getContextPath());
      response.setContentType("text/html; charset=UTF-8");
      response.getWriter().write(fill(template, request, names));
   }

   private String fill(String template, HttpServletRequest request, Map<String, Object> names)
   {
      StringBuilder out = new StringBuilder();
      Matcher each = EACH.matcher(template);
      int last = 0;
      while (each.find())
      {
         out.append(fillPlaces(template.substring(last, each.start()), request, names));
         Object list = resolve(each.group(1), request, names);
         // Only a Boolean true shows the body once; a request parameter is a String, so "true"
         // there never counts. False, null and other non-lists show nothing.
         if (Boolean.TRUE.equals(list))
            out.append(fillPlaces(each.group(2), request, names));
         else if (list instanceof Iterable)
         {
            for (Object item : (Iterable<?>) list)
            {
               // A request attribute named "item" still wins, since resolve looks at attributes
               // first.
               names.put("item", item);
               out.append(fillPlaces(each.group(2), request, names));
            }
            // Removed so ${item} is empty after the block, not the last element.
            names.remove("item");
         }
         last = each.end();
      }
      // Text after the last block, or the whole template when there is none.
      return out.append(fillPlaces(template.substring(last), request, names)).toString();
   }

   private String fillPlaces(String text, HttpServletRequest request, Map<String, Object> names)
   {
      StringBuilder out = new StringBuilder();
      Matcher place = PLACE.matcher(text);
      while (place.find())
         place.appendReplacement(out, Matcher.quoteReplacement(toHtml(resolve(place.group(1), request, names))));
      return place.appendTail(out).toString();
   }

   private Object resolve(String path, HttpServletRequest request, Map<String, Object> names)
   {
      String[] properties = path.split("\\.");
      // Order: request attribute, then the names map, then the request parameter. A key in the map
      // blocks the parameter even when its value is null, so a null token never falls back to a
      // "token" parameter.
      Object value = request.getAttribute(properties[0]);
      if (value == null)
         value = names.containsKey(properties[0]) ? names.get(properties[0]) : request.getParameter(properties[0]);
      for (int i = 1; i < properties.length && value != null; i++)
      {
         // "name" looks up getName() first, then isName(); both must be public and take no
         // arguments.
         String property = Character.toUpperCase(properties[i].charAt(0)) + properties[i].substring(1);
         try
         {
            Method getter;
            try
            {
               getter = value.getClass().getMethod("get" + property);
            }
            catch (NoSuchMethodException e)
            {
               getter = value.getClass().getMethod("is" + property);
            }
            value = getter.invoke(value);
         }
         catch (ReflectiveOperationException e)
         {
            // A missing getter, or one that throws, makes the value null, which prints as nothing.
            value = null;
         }
      }
      return value;
   }

   private static String toHtml(Object value)
   {
      // Keys and values are escaped; fields appear in the map's iteration order.
      if (value instanceof Map)
      {
         StringBuilder fields = new StringBuilder();
         for (Map.Entry<?, ?> field : ((Map<?, ?>) value).entrySet())
            fields.append("<input type=\"hidden\" name=\"").append(escape(field.getKey()))
                  .append("\" value=\"").append(escape(field.getValue())).append("\">\n");
         return fields.toString();
      }
      return escape(value);
   }

   private static String escape(Object value)
   {
      // Ampersand is replaced first so the entities added after it are not escaped a second time.
      // Null prints as nothing.
      return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
   }
}
