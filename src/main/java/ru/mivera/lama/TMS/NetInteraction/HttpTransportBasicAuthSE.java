/*
 * Sends each ksoap2 SOAP call over HTTP with a Basic Authorization header built from the login and
 * password given to the constructor.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * ksoap2 HTTP transport that sends every call with HTTP Basic authentication.
 */
public class HttpTransportBasicAuthSE extends HttpTransportSE {
    /**
     * Held as given and encoded again on every call; neither is checked here.
     */
    private final String username;
    private final String password;

    public HttpTransportBasicAuthSE(String url, int timeout, String username, String password) {
        super(url, timeout);
        this.username = username;
        this.password = password;
    }

    @Override
    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        // The login and password are joined as "login:password", taken as UTF-8 bytes and
        // Base64-encoded with NO_WRAP, so no line break ends up inside the header value; for
        // example "a:b" becomes "YTpi".
        String credentials = Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The one header is passed to the header-taking overload of the parent's call.
        super.call(soapAction, envelope, Collections.singletonList(new HeaderProperty("Authorization", "Basic " + credentials)));
    }
}
