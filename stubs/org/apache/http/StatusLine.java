/*
 * Stand-in for the type org.apache.http.StatusLine of the legacy Apache HTTP client (the platform's
 * org.apache.http.legacy library), which the host's android-all lacks. Volley's BaseHttpStack
 * names it only in its deprecated HttpStack bridge, which Volley's own code path does not call;
 * on a phone nothing loads it, but the JVM's verifier loads it when it checks BaseHttpStack (the
 * superclass of HurlStack). Nothing calls it, so it has no members.
 */
package org.apache.http;

public interface StatusLine {
}
