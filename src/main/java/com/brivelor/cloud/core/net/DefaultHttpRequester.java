/*
 * Sends Apache HttpClient requests through pooled clients and turns each response into an
 * HttpResponseData or a thrown exception. execute2 and download both log the request, pick a
 * client from the shared HttpClientPool by ClientConfig and run it. Any status of 300 or more goes
 * to parseResponse, which throws for every such status. execute2 returns the parsed body and
 * headers, while download streams a 2xx entity into a file and reports progress. The static
 * helpers read the current User to fill the Authorization and token-owner headers.
 */
package com.brivelor.cloud.core.net;

import android.text.TextUtils;

import com.brivelor.cloud.core.SocialTokenStore;
import com.brivelor.cloud.core.TokenProxy;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.exception.RedirectionException;
import com.brivelor.cloud.core.exception.api.KiiException;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.analytics.upload.Logger;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHttpRequester implements HttpRequester {

    /**
     * Shared by every call; the pool keeps one client per distinct ClientConfig value, so requests
     * with the same patch flag reuse one client.
     */
    private static HttpClientPool clientPool = new HttpClientPool();

    private static Object lock = new Object();

    /**
     * Callers get the DefaultHttpRequester as returned by TokenProxy.wrap, never the raw object,
     * because the constructor is private.
     */
    private static final HttpRequester INSTANCE =
            TokenProxy.wrap(new DefaultHttpRequester());

    /**
     * Stores the token in SocialTokenStore; getAccessToken below does not read it, since that
     * method asks the current User instead.
     */
    public static synchronized void setAccessToken(String accessToken) {
        SocialTokenStore.setAccessToken(accessToken);
    }

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    private DefaultHttpRequester() {

    }

    /**
     * With no current user both the token and the ID are null, so no header is added.
     */
    public static void addAuthHeaders(HttpUriRequest request) {
        setAuthHeaders(request, DefaultHttpRequester.getAccessToken());
    }

    /**
     * Each header is set only when its value is non-empty, and setHeader replaces an earlier
     * header of the same name, so repeated calls leave one of each. The owner ID always comes from
     * the current user, whatever token is passed.
     */
    public static void setAuthHeaders(HttpUriRequest request, String access_token) {
        String ownerID = getOwnerId();

        if (!TextUtils.isEmpty(access_token)) {
            request.setHeader("Authorization", "Bearer " + access_token);
        }

        if (!TextUtils.isEmpty(ownerID)) {
            request.setHeader("X-Kii-TokenOwnerUserID", ownerID);
        }
    }

    /**
     * Always uses ClientConfig(true), so downloads share the client that serves non-POST requests.
     */
    @Override
    public HttpResponseData download(HttpUriRequest request, File target,
            ProgressListener listener) throws IOException, InvalidRequestException,
            ServerErrorException, ApiException, AuthenticationException, ConflictException,
            ForbiddenException {
        logRequest(request);
        HttpResponseData resp = new HttpResponseData();
        ClientConfig clientConfig = new ClientConfig(true);
        HttpResponse response = clientPool.getClient(clientConfig).execute(request);
        int status = response.getStatusLine().getStatusCode();

        // parseResponse throws for every status of 300 or more, so the code below only sees
        // success statuses.
        if (status >= 300) {
            return parseResponse(response);
        }

        resp.status = status;
        resp.headers = response.getAllHeaders();

        Header[] header = response.getHeaders("ETag");

        if (header != null && header.length > 0) {
            resp.etag = header[0].getValue();
            Logger.logDebug("KiiCloudEngine", "Etag: " + resp.etag);
        }

        // Without a Content-Length header, the entity's own length is used, or -1 when there is no
        // entity; a length of 0 or less turns off the completeness check further down.
        header = response.getHeaders("Content-Length");
        if (header != null && header.length > 0) {
            resp.contentLength = header[0].getValue();
            Logger.logDebug("KiiCloudEngine", "Content-Length: " + resp.contentLength);
        } else {
            resp.contentLength = Long.toString(response.getEntity() != null
                    ? response.getEntity().getContentLength() : -1);
        }

        header = response.getHeaders("Content-Type");
        if (header != null && header.length > 0) {
            resp.contentType = header[0].getValue();
            Logger.logDebug("KiiCloudEngine", "Content-Type: " + resp.contentType);
        }

        // The length is parsed from header text, so a non-numeric Content-Length throws
        // NumberFormatException before anything is written.
        long totalLength = Long.valueOf(resp.contentLength);
        Logger.logInfo("KiiCloudEngine", "content length:" + totalLength);

        Logger.logInfo("KiiCloudEngine", "saving file to:" + target.getAbsolutePath());
        HttpEntity entity = response.getEntity();
        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        // With no entity nothing is written and target is not opened, but the filled response data
        // is still returned.
        if (entity != null) {
            try {
                is = new BufferedInputStream(entity.getContent());
                os = new BufferedOutputStream(new FileOutputStream(target));
                // The body is read in 2048-byte chunks. After each chunk the listener gets the
                // running byte count and totalLength, so the total it sees is -1 when the size is
                // unknown.
                byte[] data = new byte[2048];
                int done = 0;
                int count;

                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                    done += count;

                    if (listener != null) {
                        listener.onProgress(done, totalLength);
                    }
                }

                // For example, a declared length of 5000 with 4096 bytes read throws IOException,
                // while a length of -1 accepts any amount.
                if (totalLength > 0) {
                    if (totalLength != done) {
                        throw new IOException("Can't get whole content");
                    }
                }
            } finally {
                // Both streams are closed and the entity consumed even when reading or the length
                // check throws.
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }

                if (entity != null) {
                    entity.consumeContent();
                }
            }
        }

        return resp;
    }

    // Plain POST requests get a client configured with false, all other requests
    // (including POST overridden as PATCH) with true.
    private ClientConfig selectConfig(HttpUriRequest request) {
        // For example, GET, PUT and DELETE keep true. A POST with an override value of "patch"
        // also gets true because the value is upper-cased before the comparison. A POST with no
        // override, or with any other override, gets false.
        boolean isPatch = true;

        if (request.getMethod().toUpperCase().equals("POST")) {
            Header header = request.getFirstHeader("X-HTTP-Method-Override");
            if (header != null && header.getValue().toUpperCase().equals("PATCH")) {
                return new ClientConfig(true);
            }
            isPatch = false;
        }

        return new ClientConfig(isPatch);
    }

    /**
     * Runs the request on the client chosen by selectConfig and returns parseResponse's data for
     * statuses below 300.
     */
    @Override
    public HttpResponseData execute2(HttpUriRequest request) throws IOException,
            InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
            ConflictException, ForbiddenException {
        HttpEntity entity = null;
        logRequest(request);
        HttpResponseData resp = new HttpResponseData();

        try {
            HttpResponse response = selectClient(request).execute(request);

            if (null == response) {
                throw new IOException("failed to get response.");
            }

            entity = response.getEntity();
            return parseResponse(response);
        } finally {
            // entity stays null when execute itself throws, so only a received response is
            // consumed, and this also runs after parseResponse throws.
            if (null != entity) {
                entity.consumeContent();
            }
        }
    }

    private HttpClient selectClient(HttpUriRequest request) {
        ClientConfig clientConfig = selectConfig(request);
        HttpClient client = clientPool.getClient(clientConfig);

        return client;
    }

    /**
     * Fills HttpResponseData for statuses below 300 and throws otherwise. A 3xx status gives
     * RedirectionException. A status of 400 or more goes to throwServerError when the first
     * Content-Type is JSON and the body is non-null, and to throwStatusError in all other cases.
     * contentType is never set here, unlike in download.
     */
    private static HttpResponseData parseResponse(HttpResponse response) throws IOException,
            InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
            ConflictException, ForbiddenException {
        int status;
        HttpResponseData resp = new HttpResponseData();
        StatusLine statusLine = response.getStatusLine();
        Header[] header;

        if (statusLine != null) {
            status = statusLine.getStatusCode();
            Logger.logInfo("KiiCloudEngine", "Http status code:" + status);
        } else {
            throw new IOException("Can't get staus code");
        }

        // The body is read before the status is checked, so the error handlers can include it.
        String body = readBody(response);
        Logger.logDebug("KiiCloudEngine", "Client.apiRequest(): Response: " + body);

        if (status < 300) {
            resp.body = body;
            resp.status = status;
            resp.headers = response.getAllHeaders();

            header = response.getHeaders("ETag");

            if (header != null && header.length > 0) {
                resp.etag = header[0].getValue();
                Logger.logDebug("KiiCloudEngine", "Etag: " + resp.etag);
            }

            // When the Content-Length header is absent, contentLength stays null.
            header = response.getHeaders("Content-Length");
            if (header != null && header.length > 0) {
                resp.contentLength = header[0].getValue();
                Logger.logDebug("KiiCloudEngine", "Content-Length: " + resp.contentLength);
            }
        } else if (status < 400 && status >= 300) {
            throw new RedirectionException("Redirected by network.");
        } else {
            if (isJsonContent(response.getHeaders("Content-Type")) && null != body) {
                throwServerError(status, body);
            } else {
                throwStatusError(status);
            }
        }

        return resp;
    }

    /**
     * Returns null for a null response, a 204 status, a missing entity, or a body that
     * NetUtils.isEmpty reports as empty.
     */
    private static String readBody(HttpResponse response) throws IOException {
        if (response == null) {
            return null;
        }

        if (response.getStatusLine().getStatusCode() == 204 || response.getEntity() == null) {
            return null;
        }

        String body = EntityUtils.toString(response.getEntity());

        if (NetUtils.isEmpty(body)) {
            body = null;
        }

        return body;
    }

    /**
     * Only the first Content-Type header is checked, and it is lower-cased with the English
     * locale. For example, "Application/JSON; charset=UTF-8" passes the first test.
     * "application/vnd.example.FooException+json" passes the second test because it starts with
     * the vnd prefix and contains "xception+json".
     */
    private static boolean isJsonContent(Header[] ct) {
        if (ct == null || ct.length < 1) {
            return false;
        } else {
            String value = ct[0].getValue().toLowerCase(Locale.ENGLISH);
            return value.startsWith("application/json")
                    || (value.startsWith("application/vnd.") && value
                            .contains("xception+json"));
        }
    }

    /**
     * Parses body as a JSON object and reads its errorCode, then the status picks the exception. A
     * 400 gives InvalidRequestException, a 409 gives AuthenticationException and a 404 gives
     * ConflictException, each with the ErrorCode constant of that name, or __UNKNOWN__ when
     * errorCode is missing or names no constant. A 401 gives ServerErrorException, a 403 gives
     * ApiException, and any other status gives ForbiddenException. Every path throws, and a body
     * that is not a JSON object also gives ForbiddenException with the status and body.
     */
    private static void throwServerError(int httpStatus, String body)
            throws InvalidRequestException, IOException, ServerErrorException, ApiException,
            AuthenticationException, ConflictException, ForbiddenException {
        try {
            JSONObject obj = new JSONObject(body);
            String errorCode = obj.optString("errorCode");
            Logger.logDebug("Exception", "Error Code : " + errorCode);

            try {
                KiiException.ErrorCode enumError = KiiException.ErrorCode.valueOf(errorCode);
                String msg = enumError.toString();
                throw new KiiException(msg, null, enumError);
            } catch (Exception e) {
                // any failure here falls through to the status based errors
            }

            switch (httpStatus) {
            case 400: {
                InvalidRequestException.ErrorCode enumError;

                try {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // constant, and that case selects __UNKNOWN__.
                    enumError = InvalidRequestException.ErrorCode.valueOf(errorCode);
                } catch (Exception e) {
                    enumError = InvalidRequestException.ErrorCode.__UNKNOWN__;
                }
                String msg = enumError.toString();
                throw new InvalidRequestException(msg, null, enumError, body);
            }

            case 409: {
                AuthenticationException.ErrorCode enumError;

                try {
                    enumError = AuthenticationException.ErrorCode.valueOf(errorCode);
                } catch (Exception e) {
                    enumError = AuthenticationException.ErrorCode.__UNKNOWN__;
                }
                String msg = enumError.toString();
                throw new AuthenticationException(msg, null, enumError, body);
            }

            case 404: {
                ConflictException.ErrorCode enumError;

                try {
                    enumError = ConflictException.ErrorCode.valueOf(errorCode);
                } catch (Exception e) {
                    enumError = ConflictException.ErrorCode.__UNKNOWN__;
                }
                String msg = enumError.toString();
                throw new ConflictException(msg, null, enumError, body);
            }

            case 401:
                throw new ServerErrorException("Unauthorized access", null, body);
            case 403:
                throw new ApiException("Forbidden access", null, body);

            default:
                throw new ForbiddenException(httpStatus, body);
            }
        } catch (JSONException je) {
            throw new ForbiddenException(httpStatus, body);
        }
    }

    /**
     * Uses the same status-to-exception mapping as throwServerError, for error responses without a
     * JSON body. It always uses the __UNKNOWN__ code and a null body, and every status throws.
     */
    private static void throwStatusError(int status) throws InvalidRequestException, IOException,
            ServerErrorException, ApiException, AuthenticationException, ConflictException,
            ForbiddenException {
        switch (status) {
        case 400: {
            InvalidRequestException.ErrorCode enumError =
                    InvalidRequestException.ErrorCode.__UNKNOWN__;
            String msg = enumError.toString();
            throw new InvalidRequestException(msg, null, enumError, null);
        }

        case 409: {
            AuthenticationException.ErrorCode enumError =
                    AuthenticationException.ErrorCode.__UNKNOWN__;
            String msg = enumError.toString();
            throw new AuthenticationException(msg, null, enumError, null);
        }

        case 404: {
            ConflictException.ErrorCode enumError =
                    ConflictException.ErrorCode.__UNKNOWN__;
            String msg = enumError.toString();
            throw new ConflictException(msg, null, enumError, null);
        }

        case 401:
            throw new ServerErrorException("Unauthorized access", null, null);
        case 403:
            throw new ApiException("Forbidden access", null, null);

        default:
            throw new ForbiddenException(status, null);
        }
    }

    /**
     * The URI is logged whole, including any query string.
     */
    private final static void logRequest(HttpUriRequest request) {
        Logger.logDebug("KiiCloudEngine",
                request.getMethod() + " " + request.getURI());
        Header[] headers = request.getAllHeaders();

        for (Header h : headers) {
            // never write the access token to the log
            String value = "Authorization".equalsIgnoreCase(h.getName()) ? "***" : h.getValue();
            Logger.logDebug("KiiCloudEngine",
                    h.getName() + ": " + value);
        }
    }

    /**
     * Synchronized on the class, like getOwnerId and setAccessToken, and returns null when there
     * is no current user.
     */
    public synchronized static String getAccessToken() {
        if (User.getCurrent() == null) {
            return null;
        } else {
            return User.getCurrent().getAccessToken();
        }
    }

    /**
     * Returns null when there is no current user, and setAuthHeaders then leaves out the owner
     * header.
     */
    public synchronized static String getOwnerId() {
        if (User.getCurrent() == null) {
            return null;
        } else {
            return User.getCurrent().getID();
        }
    }
}
