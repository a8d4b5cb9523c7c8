/*
 * Holds the connection property names and default API root for a REST service, and builds clients
 * for it. createRequest gets a client from ClientFactory, attaches a bearer token from the ApiKey
 * property through applyAuthHeaders, and then sets the HTTP method. getErrorPaths gives the JSON
 * paths from which error messages and codes are read.
 */
package SyriVex;

import java.util.Hashtable;

public class AutifyApiConfig
{
	public static final String apiKeyParam = "ApiKey";
	public static final String projectIdParam = "ProjectId";
	public static final String pathsParam = "paths";
	public static final String supportsPaginationParam = "supportsPagination";
	public static final String baseUrl = "https://app.autify.com/api/v1/";

	/**
	 * The API root: the connection's URL property when set, else baseUrl.
	 */
	public static String getBaseUrl(ServiceRequest sr)
	{
		String url = sr.getProperty("URL");
		// A URL without a trailing slash gets one so that relative paths can be appended; for
		// example, ".../api" becomes ".../api/".
		return PlatformUtil.isNullOrEmpty(url) ? baseUrl : (url.endsWith("/") ? url : url + "/");
	}

	public static ApiRequestClient createRequest(ServiceRequest sr, String httpMethod) throws RSBException
	{
		ApiRequestClient client = ClientFactory.createClient(sr);
		applyAuthHeaders(sr, client);
		client.setHttpMethod(httpMethod);
		return client;
	}

	public static void applyAuthHeaders(ServiceRequest sr, ApiRequestClient client) throws RSBException
	{
		if (!PlatformUtil.isNullOrEmpty(sr.getProperty(apiKeyParam))) {
			client.setAuthScheme("NONE");
			client.setAuthorization("Bearer " + sr.getProperty(apiKeyParam));
		} else {
			// A missing or empty ApiKey makes createRequest fail before it returns a client.
			throw LicenseExceptionFactory.create("500", "You must provide ApiKey. Refer to the help documentation to obtain ApiKey.", new Object[0]);
		}
	}

	public static Hashtable<String, String[]> getErrorPaths()
	{
		Hashtable<String, String[]> paths = new Hashtable<String, String[]>();
		paths.put("errormessagepath", new String[] { "/json/errors/message" });
		paths.put("errorcodepath", new String[] { "/json/errors/code" });
		return paths;
	}
}
