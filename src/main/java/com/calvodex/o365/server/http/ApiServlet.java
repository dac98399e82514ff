/*
 * Dispatches a POST by splitting its path info into a handler's simple class name and a method
 * name, finding the class in a fixed table, then scanning its public methods for a static one with
 * that name whose count of non-servlet parameters equals the JSON array's length. Arguments are
 * filled by position, with the live request and response put wherever they are declared and every
 * other value passed through convert. An exception thrown by the invoked method becomes a 500, an
 * argument or access problem a 400, and an unknown handler or method a 404, each written by fail
 * as plain text.
 */
package com.calvodex.o365.server.http;

import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.archive.ArchiveHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.management.ManagementExportHandler;
import com.calvodex.o365.server.management.ManagementTaskHandler;
import com.calvodex.o365.server.management.TaskStatusHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.troubleShooting.TroubleShootingHandler;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;
import com.google.gson.JsonElement;
import com.microsoft.azure.AzureEnvironment;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HTTP front: POST /api/&lt;HandlerClass&gt;/&lt;method&gt; with a JSON array of arguments calls
 * that public static method of one of the handler classes below and replies with its result as
 * JSON. Request and response parameters get the live ones (with the caller's session); a cloud is
 * given by its name, a list by a JSON array, an AES key by its base64 bytes and a sign-in response
 * by the URL the browser was sent back to.
 */
public class ApiServlet extends HttpServlet {

	/**
	 * Keyed by simple class name, so two listed classes sharing one would make toMap throw a
	 * duplicate-key error when the class loads.
	 */
	static final Map<String, Class<?>> HANDLERS = Arrays.stream(new Class<?>[]{ReportHandler.class, MSRestAPIAuthentication.class, MSRestAPIHandler.class, O365SessionHandler.class, ManagementExportHandler.class,
			VirtualTenantsHandler.class,
			CookieSSOAuthenticator.class,
			TroubleShootingHandler.class, JobManager.class,
			CustomOptionsHandler.class,
			ManagementTaskHandler.class, TaskStatusHandler.class,
			ScheduleHandler.class,
			CacheUtil.class, ProfileJob.class,
			ArchiveHandler.class})
			.collect(Collectors.toMap(Class::getSimpleName, Function.identity()));

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// String.valueOf turns a missing path info into "null", which splits into one part and
		// fails the length check. For example, "/ReportHandler/getReport" splits into "",
		// "ReportHandler" and "getReport"; a trailing slash adds nothing because split drops
		// trailing empty strings.
		String[] path = String.valueOf(request.getPathInfo()).split("/");
		Class<?> handler = path.length == 3 ? HANDLERS.get(path[1]) : null;
		if (handler == null) {
			fail(response, HttpServletResponse.SC_NOT_FOUND, "Unknown handler: " + request.getPathInfo());
			return;
		}
		String body = request.getReader().lines().collect(Collectors.joining("\n"));
		// A blank body is a call with no arguments.
		JSONArray args = body.isBlank() ? new JSONArray() : new JSONArray(body);
		for (Method method : handler.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// Overloads are told apart only by their count of JSON arguments; among several with
			// the same count, the first that getMethods returns is called.
			if (method.getName().equals(path[2]) && Modifier.isStatic(method.getModifiers())
					&& Arrays.stream(types).filter(t -> t != HttpServletRequest.class && t != HttpServletResponse.class).count() == args.length()) {
				Object result;
				try {
					Object[] values = new Object[types.length];
					// i walks the declared parameters and arg only the JSON ones. For example,
					// (HttpServletRequest, Long, String) with [5, "x"] gets the request, 5L and
					// "x".
					for (int i = 0, arg = 0; i < types.length; i++) {
						values[i] = types[i] == HttpServletRequest.class ? request : types[i] == HttpServletResponse.class ? response : convert(args.opt(arg++), types[i]);
					}
					result = method.invoke(null, values);
				} catch (InvocationTargetException e) {
					fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
					return;
				} catch (RuntimeException | IllegalAccessException e) {
					fail(response, HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e));
					return;
				}
				// Nothing more is written for a void method or for one that already committed its
				// own reply; a Gson tree goes out through its own toString, and anything else
				// through org.json, which writes a null result as null.
				if (method.getReturnType() != void.class && !response.isCommitted()) {
					response.setContentType("application/json;charset=UTF-8");
					response.getWriter().write(result instanceof JsonElement ? result.toString() : JSONObject.valueToString(result));
				}
				return;
			}
		}
		fail(response, HttpServletResponse.SC_NOT_FOUND, "Unknown method: " + request.getPathInfo() + " with " + args.length() + " arguments");
	}

	static void fail(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(message);
	}

	static Object convert(Object value, Class<?> type) {
		// JSON null becomes Java null, except for a primitive parameter, which cannot hold it.
		if (value == null || value == JSONObject.NULL) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null given for a " + type);
			}
			return null;
		}
		if (type == Long.class || type == long.class) {
			// A number is narrowed to the type; a string such as "42" is parsed, and a non-numeric
			// one throws NumberFormatException, which the caller turns into a 400.
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		}
		if (type == Integer.class || type == int.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
		}
		if (type == Boolean.class || type == boolean.class) {
			// From a string, only "true" in any case gives true; every other text gives false.
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == AzureEnvironment.class) {
			return MSRestAPIAuthentication.azureEnvironmentList.get(value.toString());
		}
		if (type == ArrayList.class || type == List.class) {
			// Elements come out as plain Java maps, lists and values; a non-array value fails the
			// cast.
			return new ArrayList<>(((JSONArray) value).toList());
		}
		if (type == Key.class) {
			return new SecretKeySpec(Base64.getDecoder().decode(value.toString()), "AES");
		}
		if (type == AuthenticationResponse.class) {
			try {
				return AuthenticationResponseParser.parse(URI.create(value.toString()));
			} catch (ParseException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		// Any other type must already be the parsed value's own class, such as JSONObject, or the
		// cast throws ClassCastException.
		return type.cast(value);
	}
}
