/*
 * Wraps the account server's HTTP API: each public method builds a JSON body or a URL path and
 * sends it through one of three helpers (GET, POST, PUT), or for avatars through a hand-built
 * multipart POST. It then turns the JSON reply into a User, a Device hash or a URL. Every request
 * gets a signature header computed from its relative path and, when one is given, a token header.
 * Each helper checks the reply's content type and status, mapping token errors to
 * TokenInvalidException and other failures to server or content-type exceptions, then reads the
 * body and rejects replies that carry an error object. JSON and I/O failures are rewrapped as
 * PassportNetworkException.
 */
package ru.solmenia.passport.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.net.Uri;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import ru.solmenia.passport.domain.Device;
import ru.solmenia.passport.AuthURLHolder;
import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.ContentTypeException;
import ru.solmenia.passport.exception.PassportNetworkException;
import ru.solmenia.passport.exception.PassportServerException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.obnolio.utilcommons.StringUtils;

public class AuthNetworkManagementService {

    /**
     * Created lazily by getInstance. The constructor is protected, so subclasses or code in the
     * same package can still create further instances.
     */
    private static AuthNetworkManagementService instance;

    /**
     * Paths relative to the base address from AuthURLHolder. The same relative path is the one
     * that gets signed, so the signature covers the path but not the host.
     */
    private static final String REGISTRATION_DEVICE_URL = "/android/v1_1/device";
    /**
     * Ends with a slash because getAccount(login, password) appends the encoded login and password
     * as two more path segments.
     */
    private static final String LOGIN_URL = "/android/v1_1/login/";
    private static final String REGISTRATION_URL = "/android/v1_1/registration";
    private static final String CHANGE_USER_DATA_URL = "/android/v1_1/userData";
    private static final String GET_USER_URL = "/android/v1_1/user";
    private static final String UPLOAD_AVATAR_URL = "/android/v1_1/account/avatar";
    private static final String BLOCK_ACCOUNT_URL = "/android/v1_1/account/block";

    /**
     * Header names set by addAuthHeaders.
     */
    private static final String SIGNATURE_HEADER_PARAM = "sign";
    private static final String TOKEN_HEADER_PARAM = "token";

    protected AuthNetworkManagementService() {
    }

    /**
     * The unsynchronized test skips the lock once the instance exists. The second test inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static AuthNetworkManagementService getInstance() {
        if (instance != null)
            return instance;

        synchronized (AuthNetworkManagementService.class) {
            if (instance != null)
                return instance;

            instance = new AuthNetworkManagementService();
        }
        return instance;
    }

    /**
     * Reads id, login, token, name, avatar and balance, and getString throws JSONException if any
     * key is missing. expiryDate and lastVisitToWeb are read as strings first because a JSON null
     * reads back as the text "null"; only other values are then read as longs. For example,
     * "expiryDate": null leaves expiryDate null. The password comes from the argument rather than
     * the reply, and the synchronize flag is always false.
     */
    public static User getUser(JSONObject userJ, String password) throws JSONException, PassportNetworkException {
        long id = userJ.getLong("id");
        String login = userJ.getString("login");
        String expiryDateS = userJ.getString("expiryDate");
        Long expiryDate = null;
        if (!expiryDateS.equals("null")) {
            expiryDate = userJ.getLong("expiryDate");
        }
        String name = userJ.getString("name");
        String avatar = userJ.getString("avatar");
        String token = userJ.getString("token");
        int balance = userJ.getInt("balance");
        String lastVisitToWebS = userJ.getString("lastVisitToWeb");
        Long lastVisitToWeb = null;
        if (!lastVisitToWebS.equals("null")) {
            lastVisitToWeb = userJ.getLong("lastVisitToWeb");
        }
        return new User(id, login, token, name, password, avatar, balance, false);
    }

    /**
     * Sends the new login, password and name by PUT under the caller's token. It builds the User
     * from the reply and carries over the password that was sent.
     */
    public User changeDataUser(String token, String login, String password, String name) throws AbstractAuthentificateException, TokenInvalidException {
        JSONObject objReq = new JSONObject();
        try {
            objReq.put("password", password);
            objReq.put("name", name);
            objReq.put("login", login);
        } catch (JSONException e) {
            // A failure while building the JSON is reported like the I/O and parse failures below,
            // as PassportNetworkException with the exception class name as its message.
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
        try {
            String dataRes = putResponse(CHANGE_USER_DATA_URL, token, objReq.toString());
            JSONObject userJ = new JSONObject(dataRes);
            return getUser(userJ, password);
        } catch (IOException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        } catch (JSONException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
    }

    /**
     * Fetches the account for an existing token. No password is known here, so the returned User
     * has a null password.
     */
    public User getAccount(String token) throws AbstractAuthentificateException, TokenInvalidException {
        try {
            String data = getGetResponse(GET_USER_URL, token);
            JSONObject userJ = new JSONObject(data);
            return getUser(userJ, null);
        } catch (JSONException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
    }

    /**
     * Logs in with the credentials in the path. For example, login "a b" and password "x/y" give
     * /android/v1_1/login/a%20b/x%2Fy, because Uri.encode also escapes slashes and each value
     * stays one segment. The signature is computed over this encoded path. No token is sent, and a
     * TokenInvalidException from the status check is rewrapped as PassportNetworkException.
     */
    public User getAccount(String login, String password) throws AbstractAuthentificateException {
        StringBuilder functionUrl = new StringBuilder();
        functionUrl.append(LOGIN_URL).append(Uri.encode(login)).append("/").append(Uri.encode(password));
        try {
            String data = getGetResponse(functionUrl.toString(), null);
            JSONObject userJ = new JSONObject(data);
            return getUser(userJ, password);
        } catch (JSONException | TokenInvalidException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
    }

    /**
     * Registers the device under the token and writes the server's hash into the same Device
     * object, which is returned. The caller's object is therefore changed in place.
     */
    public Device registrationDevice(Device device, String token) throws AbstractAuthentificateException, TokenInvalidException {
        // A null device is refused before any request is made, with no cause attached.
        if (device == null) {
            throw new PassportNetworkException("Device is empty", null);
        }
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("name", device.getName());
            obj.put("appVersion", device.getAppVersion());
            obj.put("manufacturer", device.getManufacturer());
            obj.put("model", device.getModel());
            obj.put("os", device.getOs());
            obj.put("osVersion", device.getOsVersion());
        } catch (JSONException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
        try {
            // A reply without a "hash" key makes getString throw, which surfaces as
            // PassportNetworkException.
            String data = postResponse(REGISTRATION_DEVICE_URL, token, obj.toString());
            String hash = new JSONObject(data).getString("hash");
            device.setHash(hash);
            return device;
        } catch (IOException | JSONException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
    }

    /**
     * Creates a new account without a token. All three fields must be non-empty as judged by
     * StringUtils.isEmpty, or no request is made.
     */
    public User registrationUser(String login, String password, String name) throws AbstractAuthentificateException {
        if (StringUtils.isEmpty(login) || StringUtils.isEmpty(password) || StringUtils.isEmpty(name)) {
            throw new PassportNetworkException("Error from params", null);
        }
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("login", login);
            obj.put("password", password);
            obj.put("name", name);
        } catch (JSONException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
        try {
            String data = postResponse(REGISTRATION_URL, null, obj.toString());
            JSONObject userJ = new JSONObject(data);
            return getUser(userJ, password);
        } catch (IOException | JSONException | TokenInvalidException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        }
    }

    /**
     * Sends the image as one multipart/form-data part and returns the "url" field of the JSON
     * reply. The body is written by hand: an opening boundary line, a Content-Disposition header
     * using the file name as both field name and filename, a blank line, the raw file bytes, then
     * the closing boundary. Unlike the other requests it sets no timeouts.
     */
    public String uploadAvatar(String token, File image) throws AbstractAuthentificateException, TokenInvalidException {
        String crlf = "\r\n";
        String twoHyphens = "--";
        // The boundary opens the part as "--*****" and closes the body as "--*****--". It must not
        // appear inside the file bytes.
        String boundary = "*****";

        HttpURLConnection httpUrlConnection = null;
        InputStream responseStream = null;
        try {
            URL url = new URL(AuthURLHolder.url("http://api.example") + UPLOAD_AVATAR_URL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);

            // Signs UPLOAD_AVATAR_URL, the relative path, not the full URL.
            addAuthHeaders(httpUrlConnection, UPLOAD_AVATAR_URL, token);

            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(
                    httpUrlConnection.getOutputStream());

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" +
                    image.getName() + "\";filename=\"" +
                    image.getName() + "\"" + crlf);

            // This empty line ends the part headers, and the file bytes follow directly.
            request.writeBytes(crlf);
            int maxBufferSize = 1024 * 4;
            //read file and write it into form...
            FileInputStream inputStream = new FileInputStream(image);
            try {
                byte[] buffer = new byte[maxBufferSize];
                int bytesRead = -1;
                // Copies the file in 4 KB chunks, writing only bytesRead bytes of each until read
                // returns -1. For example, a 10000-byte file goes out as 4096, 4096 and 1808
                // bytes.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    request.write(buffer, 0, bytesRead);
                }
            } finally {
                // Closes the file even when copying fails.
                inputStream.close();
            }

            // The CRLF before the closing boundary belongs to the delimiter, not to the file
            // content.
            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary +
                    twoHyphens + crlf);

            request.flush();
            // Asking for a response header sends the request and waits for the reply, so status
            // and content type are checked before the body is read.
            checkContentType(httpUrlConnection);

            responseStream =
                    new BufferedInputStream(httpUrlConnection.getInputStream());
            String data = StringUtils.getStringFromInputStream(responseStream);
            // A JSON reply may still carry an "error" object, which checkResponse turns into
            // PassportServerException.
            checkResponse(httpUrlConnection, data);
            JSONObject obj = new JSONObject(data);
            return obj.getString("url");
        } catch (IOException | JSONException e) {
            throw new PassportNetworkException(e.getClass().getName(), e);
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * Trims both values before use. A blank path gets no signature header, and a null or blank
     * token gets no token header. The path signed here must be the same relative path that was
     * appended to the base URL.
     */
    private void addAuthHeaders(HttpURLConnection conn, String url, String token) throws PassportNetworkException {
        url = url.trim();
        if (token != null) {
            token = token.trim();
        }

        if (url.length() != 0) {
            conn.setRequestProperty(SIGNATURE_HEADER_PARAM, getSignature(url));
        }
        if (token != null && token.length() > 0) {
            conn.setRequestProperty(TOKEN_HEADER_PARAM, token);
        }
    }

    /**
     * Accepts the reply as soon as its Content-Type contains application/json, whatever the
     * status. Otherwise, a non-200 status with an X-server-error header is classified: 403 with
     * the token-incorrect or token-not-found code becomes TokenInvalidException, and any other
     * pairing becomes PassportServerException with the status and code. Everything else, including
     * a 200 with another content type, is ContentTypeException. For example, TOKEN_NOT_FOUND's
     * code with 403 gives TokenInvalidException, but with 401 it gives PassportServerException.
     */
    private void checkContentType(HttpURLConnection conn) throws PassportServerException, IOException, TokenInvalidException {
        String contentType = conn.getHeaderField("Content-Type");

        // A substring test, so values such as "application/json; charset=utf-8" also pass.
        if (contentType != null && contentType.indexOf("application/json") != -1) {
            return;
        }

        int responseCode = conn.getResponseCode();
        String errorHeaderValue = conn.getHeaderField("X-server-error");
        if (responseCode != HttpURLConnection.HTTP_OK && errorHeaderValue != null) {
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                    errorHeaderValue.equals(ServerErrorHolder.TOKEN_INCORRECT.getErrorCode())) {
                throw new TokenInvalidException();
            }
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                    errorHeaderValue.equals(ServerErrorHolder.TOKEN_NOT_FOUND.getErrorCode())) {
                throw new TokenInvalidException();
            }

            throw new PassportServerException("Status is not OK", null, responseCode, errorHeaderValue);
        }
        throw new ContentTypeException("ContentType is not 'application/json'. ContentType: " + contentType, null, responseCode);
    }

    /**
     * Looks for a top-level "error" object and throws PassportServerException with the current
     * status and that object's "error_code". If the body is not a JSON object, or the error object
     * lacks error_code, the JSONException is printed and not rethrown. The method then returns
     * normally and the caller's own parse decides the outcome.
     */
    private void checkResponse(HttpURLConnection conn, String data) throws IOException, PassportServerException {
        int responseCode = conn.getResponseCode();
        JSONObject obj = null;
        JSONObject errorObj;
        try {
            obj = new JSONObject(data);
            if (obj.has("error")) {
                errorObj = obj.getJSONObject("error");
                throw new PassportServerException("Status is not OK", null, responseCode, errorObj.getString("error_code"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with 20-second read and connect timeouts. Headers must be set before connect, and
     * checkContentType runs before getInputStream, which throws IOException for statuses of 400
     * and above. That order lets token and server errors surface as their own exceptions. Any
     * IOException becomes PassportNetworkException carrying the I/O message, and the stream and
     * connection are released in every case.
     */
    private String getGetResponse(String urlS, String token) throws AbstractAuthentificateException, TokenInvalidException {
        InputStream is = null;
        String data;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(AuthURLHolder.url("http://api.example") + urlS);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            addAuthHeaders(conn, urlS, token);
            conn.connect();
            checkContentType(conn);
            is = conn.getInputStream();
            data = StringUtils.getStringFromInputStream(is);
            checkResponse(conn, data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PassportNetworkException(e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    // Hex MD5 of the salted request path, sent as the signature header
    private String getSignature(String path) throws PassportNetworkException {
        // The fixed prefix is prepended to the path before hashing, so the header depends on both.
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        final String rootClass = "SIGNATURE_SALT_PLACEHOLDER" + path;
        final String signature;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] digest = digester.digest(rootClass.getBytes());

            // encodeHex gives two lowercase hex digits per byte, so the 16-byte MD5 digest becomes
            // a 32-character string.
            signature = new String(Hex.encodeHex(digest));
            return signature;
        } catch (NoSuchAlgorithmException e) {
            throw new PassportNetworkException("NoSuchAlgorithmException", e);
        }
    }

    /**
     * POST with a 10-second read timeout, a 15-second connect timeout and a JSON Content-Type.
     * connect is called explicitly only when there is no body, because getting the output stream
     * already opens the connection. I/O errors are not rewrapped here; the public callers do that.
     */
    private String postResponse(String urlS, String token, String reqData) throws PassportNetworkException, IOException, PassportServerException, TokenInvalidException {
        InputStream is = null;
        String data;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(AuthURLHolder.url("http://api.example") + urlS);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            addAuthHeaders(conn, urlS, token);

            if (reqData == null) {
                conn.connect();
            } else {
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                // Bytes use the platform default charset. The request is completed when
                // checkContentType asks for the response.
                out.write(reqData.getBytes());
                out.flush();
            }
            checkContentType(conn);
            is = conn.getInputStream();
            data = StringUtils.getStringFromInputStream(is);
            checkResponse(conn, data);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    /**
     * Same sequence and timeouts as postResponse but with PUT. A raw IOException is left for
     * changeDataUser to rewrap.
     */
    private String putResponse(String urlS, String token, String reqData) throws IOException, AbstractAuthentificateException, TokenInvalidException {
        InputStream is = null;
        String data;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(AuthURLHolder.url("http://api.example") + urlS);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            addAuthHeaders(conn, urlS, token);

            if (reqData == null) {
                conn.connect();
            } else {
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(reqData.getBytes());
                out.flush();
            }
            checkContentType(conn);
            is = conn.getInputStream();
            data = StringUtils.getStringFromInputStream(is);
            checkResponse(conn, data);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }
}
