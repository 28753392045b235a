/*
 * Stand-in for the type org.apache.http.client.HttpClient of the legacy Apache HTTP client (the
 * platform's org.apache.http.legacy library), which the host's android-all lacks. Volley names it
 * only in HttpClientStack, used below API 9; on a phone nothing loads it, but the JVM's verifier
 * loads it when it checks Volley.newRequestQueue. Nothing calls it, so it has no members.
 */
package org.apache.http.client;

public interface HttpClient {
}
