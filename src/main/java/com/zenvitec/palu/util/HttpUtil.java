/*
 * Sends HTTP requests through HttpURLConnection and packs each reply into an HttpResult holding
 * the status code, the body text or a downloaded file, and an error message. Each public request
 * joins the base URL and optional API name with concatString, then reads its varargs as key/value
 * pairs and turns them into a query string or a form-encoded, JSON, plain or multipart body.
 * Connections come from one of the two createConnection overloads, except in postRequestPlain,
 * which opens its own, and reply bytes are decoded by inputStream2String. The class keeps no
 * mutable state: each call opens, uses and disconnects its own connection. Most failures are
 * caught inside the request and become status 500 with the exception text instead of being thrown.
 */
package com.zenvitec.palu.util;

import android.net.Uri;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

/**
 * UrlConnectionを使ってHTTP通信を行うクラス
 */
public class HttpUtil {

    private static final String KEY_TEXT = "text";                                              // get/postでテキストデータを返すとき

    private static final int CONNECTION_TIMEOUT = 30 * 1000;                                    // 30秒で接続タイムアウト
    private static final int READ_TIMEOUT = 30 * 1000;                                          // 30秒でデータ取得タイムアウト
    private static final String USER_AGENT = "Palu";                                            // ユーザーエージェント
    private static final int BUFF_SIZE = 8 * 1024;                                              // 8Kバイトバッファ(レスポンスをテキストデータに変換するときに使用)
    private static final String KEY_RESPONSE_CODE = "responseCode";                             // HTTPレスポンスステータスコード
    /**
     * createBoundary picks each boundary character uniformly from these 64 characters: two
     * symbols, ten digits and both alphabets.
     */
    private static final char[] MULTIPART_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();  // マルチパートのバウンダリセパレータで使用する文字集合(機種依存文字以外)

    /**
     * httpリクエストを送信する
     * @param baseUrl
     * @param apiName
     * @param params
     * @return
     */
    public static HttpResult getRequest(String baseUrl, String apiName, String ... params) {
        // Both handles start null so the finally block can tell what was opened before a failure
        // and close only that.
        HttpURLConnection connection = null;
        InputStream is = null;

        HttpResult result = new HttpResult();

        try {
            if( null != apiName ) {
                baseUrl = concatString(baseUrl, apiName, "/");
            }

            // メソッドのパラメータ指定が奇数ならエラーなのでそのことを通知する
            if( 0 != (params.length & 1) ) {
                // The check runs before any network work, and this exception is caught below, so
                // the caller gets status 500 and a message about odd args instead of an exception.
                throw new Exception("getRequest be called with odd args.");
            }

            // パラメータを設定した場合はその分を付加
            if( 0 != params.length ) {
                StringBuilder builder = new StringBuilder(baseUrl);
                // first chooses between '?' and '&' and flips only when a pair is actually
                // written, so skipped pairs leave no stray separator: ("id","7","q",null,"p","a
                // b") gives "?id=7&p=a+b". If every value is null the URL stays unchanged.
                boolean first = true;
                for (int i = 0; i < params.length; i+=2) {

                    // 値が指定されているときのみURL文字列を生成
                    if (null != params[i + 1]) {
                        if (first) {
                            builder.append('?');
                            first = false;
                        }
                        else {
                            builder.append('&');
                        }
                        // Key and value are both form-encoded as UTF-8, so '&', '=', spaces and
                        // non-ASCII text cannot break the query structure.
                        String key = URLEncoder.encode(params[i], "UTF-8");
                        String value = URLEncoder.encode(params[i + 1], "UTF-8");
                        builder.append(key).append('=').append(value);
                    }
                }
                // パラメータを付加したURL文字列を取得
                baseUrl = builder.toString();
            }

            // httpコネクション生成
            connection = createConnection(baseUrl, "GET", "text/plain");

            // httpリクエストを送信してレスポンスコードを取得
            int responseCode = connection.getResponseCode();
            // getInputStream throws for error statuses such as 404 or 500, so the fallback reads
            // the server's error body instead; the status was already read, so both are kept.
            try {
				is = connection.getInputStream();               // 正常時
            } catch( Exception e ) {
				is = connection.getErrorStream();               // エラー時
            }

			// 正常時にはデータが帰っているのでデータを取得
            String body = inputStream2String(is);

            // 取得したデータとレスポンスコードを設定
            result.m_body = body;
            result.m_responseCode = responseCode;
        } catch( Exception e ) {

            // On this path m_body keeps whatever HttpResult was created with, so callers should
            // check m_responseCode and m_errorMessage first.
            e.printStackTrace();

            // エラーステータスコードを設定
            result.m_responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

            // エラーメッセージを設定
            result.m_errorMessage = e.toString();
        } finally {

            // streamのcloseを確実に行う
            try{ if(null != is){ is.close(); } } catch(Exception e1){}

            // コネクションのクローズを確実に行う
            try{ if(null != connection){ connection.disconnect(); } } catch(Exception e1){}
        }

        return result;
    }

    /**
     * URLからファイルを取得
     * @param baseUrl
     * @param apiName
     * @param params
     * @return HttpResult
     */
    public static HttpResult getRequestForFile(String baseUrl, String apiName, String ... params) {
        HttpURLConnection connection = null;
        DataInputStream dis = null;

        HttpResult result = new HttpResult();

        try {
            // The URL and query are built the same way as in getRequest: null values drop their
            // pair and keys and values are UTF-8 form-encoded.
            if( null != apiName ) {
                baseUrl = concatString(baseUrl, apiName, "/");
            }
            // メソッドのパラメータ指定が奇数ならエラーなのでそのことを通知する
            if( 0 != (params.length & 1) ) {
                throw new Exception("getRequest be called with odd args.");
            }

            // パラメータを設定した場合はその分を付加
            if( 0 != params.length ) {
                StringBuilder builder = new StringBuilder(baseUrl);
                boolean first = true;
                for (int i = 0; i < params.length; i+=2) {

                    // 値が指定されているときのみURL文字列を生成
                    if (null != params[i + 1]) {
                        if (first) {
                            builder.append('?');
                            first = false;
                        }
                        else {
                            builder.append('&');
                        }
                        String key = URLEncoder.encode(params[i], "UTF-8");
                        String value = URLEncoder.encode(params[i + 1], "UTF-8");
                        builder.append(key).append('=').append(value);
                    }
                }
                // パラメータを付加したURL文字列を取得
                baseUrl = builder.toString();
            }

            // httpコネクション生成
            connection = createConnection(baseUrl, "GET", "text/plain");

            // httpリクエストを送信してレスポンスコードを取得
            int responseCode = connection.getResponseCode();

            // 200以外はエラーとして扱う
            if(responseCode != HttpResult.RES_OK) {
                // Any status other than HttpResult.RES_OK becomes a bare exception, so
                // m_errorMessage holds only the exception class name and no temporary file is
                // created.
                throw new Exception();
            }
            // The file goes to the default temporary directory with a .jpg suffix, whatever the
            // response content is. It reaches the caller through setResultObject, and nothing here
            // deletes it.
            File file = File.createTempFile("tmp", ".jpg");

            dis = new DataInputStream(connection.getInputStream() );
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file) ) );
            int iRead;
            byte[] buf = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the body, so a body of any
            // size is streamed to disk without being held in memory.
            while(-1 != (iRead = dis.read(buf))) {
                dos.write(buf, 0, iRead );
            }
            // Closing dos flushes the BufferedOutputStream; without it the file handed to the
            // caller could lack its last bytes.
            dos.close();
            result.setResultObject(file);
            // The status is set only after the file is fully written, so a result carrying this
            // code also carries the complete file.
            result.m_responseCode = responseCode;

        } catch(Exception e) {
            e.printStackTrace();

            // エラーステータスコードを設定
            result.m_responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

            // エラーメッセージを設定
            result.m_errorMessage = e.toString();

        } finally {
            // streamのcloseを確実に行う
            try {
                if (null != dis) {
                    dis.close();
                }
            } catch (Exception e1) {
            }
            // コネクションのクローズを確実に行う
            try {
                if (null != connection) {
                    connection.disconnect();
                }
            } catch (Exception e1) {
            }
        }

        return result;
    }

    /**
     * POSTリクエストを送信する
     * @param baseUrl POST送信先URL
     * @param apiName 各接続APIの名前
     * @param params アプリからサーバーに送信するパラメータ (String key, String value) x N で指定する
     * @return 取得したデータとそのHTTPステータスコード (取得データはJSON形式文字列)
     * @throws Exception
     */
    public static HttpResult postRequest(String baseUrl, String apiName, String ... params) throws Exception {
        HttpResult result = new HttpResult();

        HttpURLConnection connection = null;

        //http 通信
        InputStream is = null;
        OutputStream os = null;
        try {
            String url = apiName != null ? concatString(baseUrl, apiName, "/") : baseUrl;

            //set up post connection
            connection = createConnection(url, "POST", "application/x-www-form-urlencoded");

            //prepare parameters to be send to the server
            os = connection.getOutputStream();
            // メソッドのパラメータ指定が奇数ならエラーなのでそのことを通知する
            if( 0 != (params.length & 1) ) {
                // The output stream is already open when this check fails. The exception is caught
                // below and gives status 500, and finally closes os and disconnects.
                throw new Exception("postRequest be called with odd args.");
            }
            // Pairs pass through a HashMap, so a repeated key keeps only its last value, and
            // fields appear in the map's iteration order rather than the argument order.
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            for (int i = 0; i < params.length; i += 2) {
                if (null != params[i + 1]) {
                    paramsMap.put(params[i], params[i + 1]);
                }
            }
            // Uri.Builder percent-encodes each key and value, and getEncodedQuery joins them as
            // k=v&k=v without a leading '?', which is the x-www-form-urlencoded body format.
            Uri.Builder uriBuilder = new Uri.Builder();
            for (String key : paramsMap.keySet()) {
                uriBuilder.appendQueryParameter(key, paramsMap.get(key));
            }

            String paramStr = uriBuilder.build().getEncodedQuery();
            // Closing the PrintStream also closes os and so ends the request body before
            // getResponseCode waits for the reply.
            PrintStream ps = new PrintStream(os);
            ps.print(paramStr);
            ps.close();

            // As in getRequest, an error status is read from the error stream, so m_body holds the
            // server's error text next to its status.
            result.m_responseCode = connection.getResponseCode();
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                is = connection.getErrorStream();
            }
            //データを文字列変換
            String body = inputStream2String(is);//com.metamoji内util
            //データ設定
            result.m_body = body;

        } catch (Exception e) {
            e.printStackTrace();
            // エラーステータスコードを設定
            result.m_responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // エラーメッセージを設定
            result.m_errorMessage = e.toString();
        } finally {
            // streamのcloseを確実に行う
            try{ if(is != null){ is.close(); } } catch(Exception e1){}
            // On the normal path os is already closed through the PrintStream; this close covers
            // failures that happen before that point.
            try{ if(null != os){ os.close(); } } catch(Exception e1){}
            // コネクションのクローズを確実に行う
            try{ if(connection != null){ connection.disconnect(); } } catch(Exception e1){}
        }

        return result;
    }

    /**
     * Request time parameter이 json 형식으로 사용하고자 할 경우.
     * @param baseUrl
     * @param apiName
     * @param params
     * @return
     * @throws Exception
     */
    public static HttpResult postRequestJson(String baseUrl, String apiName, String ...params) throws Exception {
        HttpResult result = new HttpResult();

        HttpURLConnection connection = null;

        //http 通信
        InputStream is = null;
        OutputStream os = null;
        try {
            String url = apiName != null ? concatString(baseUrl, apiName, "/") : baseUrl;

            //set up post connection
            connection = createConnection(url, "POST", "application/json");

            //prepare parameters to be send to the server
            os = connection.getOutputStream();
            // メソッドのパラメータ指定が奇数ならエラーなのでそのことを通知する
            if( 0 != (params.length & 1) ) {
                throw new Exception("postRequest be called with odd args.");
            }

            // The object is built by hand. The comma test uses length > 1 because the builder
            // already holds '{', so every written pair after the first gets a leading comma:
            // ("a","1","b",null,"c","x") gives {"a":"1","c":"x"}, and no pairs give {}. A repeated
            // key is written each time it appears.
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            for (int i = 0; i < params.length; i += 2) {
                if (null != params[i + 1]) {
                    if(builder.length() > 1) {
                        builder.append(',');
                    }
                    // Every value is written as a JSON string, so numbers are sent as "5", not 5.
                    // Quotes, backslashes and control characters are escaped.
                    builder.append(JSONObject.quote(params[i])).append(':').append(JSONObject.quote(params[i+1]));
                }
            }
            builder.append('}');
            // The body is sent as UTF-8 bytes, and flush and close end it before getResponseCode
            // reads the reply.
            os.write(builder.toString().getBytes("UTF-8"));
            os.flush();
            os.close();

            result.m_responseCode = connection.getResponseCode();
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                is = connection.getErrorStream();
            }
            //データを文字列変換
            String body = inputStream2String(is);//com.metamoji内util
            //データ設定
            result.m_body = body;

        } catch (Exception e) {
            e.printStackTrace();
            // エラーステータスコードを設定
            result.m_responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // エラーメッセージを設定
            result.m_errorMessage = e.toString();
        } finally {
            // streamのcloseを確実に行う
            try{ if(is != null){ is.close(); } } catch(Exception e1){}
            try{ if(null != os){ os.close(); } } catch(Exception e1){}
            // コネクションのクローズを確実に行う
            try{ if(connection != null){ connection.disconnect(); } } catch(Exception e1){}
        }

        return result;
    }

    /**
     * Opens a connection with 30 second connect and read timeouts, the fixed headers and the given
     * method and content type, then calls connect. Callers therefore get a live connection and
     * must not change request settings on it afterwards.
     */
    private static HttpURLConnection createConnection(String url, String method, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);               // 接続タイムアウト 指定時間経過でエラーとする
        connection.setReadTimeout(READ_TIMEOUT);                        // データ取得タイムアウト 同上
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("User-Agent", USER_AGENT);        // ユーザーエージェント Palu
        connection.setRequestProperty("Connection", "close");   // サーバーとのコネクションを保持しない(毎回新しく接続生成するのでコネクションはキープしない)
        connection.setRequestProperty("Accept-Language", "ja"); // 言語を日本語に
        connection.setRequestMethod(method);
        // doOutput has to be decided before connect on the line below, because HttpURLConnection
        // rejects the setting once it is connected; only non-GET methods send a body.
        if (method.equalsIgnoreCase("GET")) {
            connection.setDoOutput(false);
        } else {
            connection.setDoOutput(true);
        }
        connection.setInstanceFollowRedirects(true);                // リダイレクトを自動的に行う
        connection.connect();

        return connection;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8 whatever charset the server
     * declares. It returns "" for a null stream and null if reading fails midway.
     */
    private static String inputStream2String(InputStream stream) {

        String result = null;
        // An error status with an empty body has no error stream.
        if (stream == null) {
            return "";
        }

        byte buffer[] = new byte[BUFF_SIZE];
        int readSize = 0;

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // The loop ends when read returns -1 at end of stream; with a non-empty buffer, read
            // blocks rather than returning 0, so the > 0 test does not stop early.
            while ((readSize = stream.read(buffer)) > 0) {
                baos.write(buffer, 0, readSize);
            }
            baos.flush();
            // Decoding happens once, after all bytes are collected, so a multi-byte UTF-8
            // character split across two reads still comes out correctly.
            result = baos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (Exception e) {}
        }

        return result;
    }

    /**
     * PlainDataをPOSTリクエストで送信する
     * @param baseUrl POST送信先URL
     * @param apiName 各接続APIの名前
     * @param params アプリからサーバーに送信するパラメータ (String key, String value) x N で指定する
     * @return 取得したデータとそのHTTPステータスコード (取得データはJSON形式文字列)
     * @throws Exception
     */
    public static HttpResult postRequestPlain(String baseUrl, String apiName, String ... params) throws Exception {
        // This request opens its connection directly, so it sets no timeouts and none of the
        // headers that createConnection adds.
        HttpURLConnection connection = null;
        InputStream is = null;

        HttpResult result = new HttpResult();

        try {
            String url = apiName != null ? concatString(baseUrl, apiName, "/") : baseUrl;

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // メソッドのパラメータ指定が奇数ならエラーなのでそのことを通知する
            if( 0 != (params.length & 1) ) {
                // The catch below handles only IOException, so this plain Exception reaches the
                // caller instead of producing status 500; finally still disconnects.
                throw new Exception("postRequest be called with odd args.");
            }
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                // A pair with a null value is skipped, as in the other requests.
                if (null == params[i + 1]) {
                    continue;
                }
                // Only values are URL-encoded and keys are written exactly as passed:
                // ("id","7","name","a b") gives id=7&name=a+b.
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(String.format(Locale.US, "%s=%s", params[i], URLEncoder.encode(params[i+1], "UTF-8")));
            }

            // getOutputStream connects implicitly, and closing the PrintStream ends the body
            // before getResponseCode reads the reply.
            PrintStream ps = new PrintStream(connection.getOutputStream(), false);
            ps.print(builder.toString());
            ps.close();

            result.m_responseCode = connection.getResponseCode();
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                is = connection.getErrorStream();
            }
            //データを文字列変換
            String body = inputStream2String(is);//com.metamoji内util
            //データ設定
            result.m_body = body;

        } catch (IOException e) {
            e.printStackTrace();
            // エラーステータスコードを設定
            result.m_responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // エラーメッセージを設定
            result.m_errorMessage = e.toString();
        } finally {
            // streamのcloseを確実に行う
            try{ if(is != null){ is.close(); } } catch(Exception e1){}
            // コネクションのクローズを確実に行う
            try{ if(connection != null){ connection.disconnect(); } } catch(Exception e1){}
        }

        return result;
    }

    /**
     * Sends the pairs as multipart/form-data text fields. A random boundary goes into the
     * Content-Type header through the two-argument createConnection and separates every part of
     * the body.
     */
    public static HttpResult postFormDataRequest(String baseUrl, String apiName, String ... params) throws Exception {
        HttpURLConnection connection = null;
        InputStream is = null;
        // The header and every part must carry the same boundary, so it is made once per request
        // and passed to each helper.
        String boundary = createBoundary();
        HttpResult result = new HttpResult();

        try {
            String url = apiName != null ? concatString(baseUrl, apiName, "/") : baseUrl;

            connection = createConnection(url, boundary);
            OutputStream  stream = connection.getOutputStream();

            // メソッドのパラメータ指定が奇数ならエラーなのでそのことを通知する
            if( 0 != (params.length & 1) ) {
                // As in postRequestPlain, only IOException is caught below, so this exception
                // reaches the caller rather than becoming status 500.
                throw new Exception("postRequest be called with odd args.");
            }

            // This CRLF precedes the first delimiter, and each part ends with its own CRLF, so
            // every "--boundary" starts a line. For ("a","1") the body is
            // "\r\n--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B--"; with no
            // pairs it is just "--B--".
            if (0 < params.length) {
                stream.write("\r\n".getBytes("UTF-8"));
            }
            // Every pair is written, including one whose value is null, which StringBuilder
            // renders as the text null.
            for (int i = 0; i < params.length; i += 2) {
                writeParam(stream, boundary, params[i], params[i + 1]);
            }

            // endOutput writes the closing delimiter and closes the stream, which has to happen
            // before getResponseCode so that the server receives the whole body.
            endOutput(stream, boundary);

            result.m_responseCode = connection.getResponseCode();
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                is = connection.getErrorStream();
            }
            //データを文字列変換
            String body = inputStream2String(is);//com.metamoji内util
            //データ設定
            result.m_body = body;

        } catch (IOException e) {
            e.printStackTrace();
            // エラーステータスコードを設定
            result.m_responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            // エラーメッセージを設定
            result.m_errorMessage = e.toString();
        } finally {
            // streamのcloseを確実に行う
            try{ if(is != null){ is.close(); } } catch(Exception e1){}
            // コネクションのクローズを確実に行う
            try{ if(connection != null){ connection.disconnect(); } } catch(Exception e1){}
        }

        return result;
    }

    /**
     * マルチパートのバウンダリセパレータを生成
     * @return
     */
    protected static String createBoundary()
    {
        StringBuilder sb = new StringBuilder(50);
        // Math.random() is below 1, so the added term is 0 to 10 and the length 30 to 40, which
        // always fits the initial capacity of 50.
        int len = 30 + (int)(Math.random() * 11); // 30～40の乱数で文字列の長さを決定
        for (int i = 0; i < len; ++i) {
            // Scaling a value below 1 by 64 and truncating gives an index from 0 to 63, so it
            // never runs past the array.
            sb.append(MULTIPART_CHARS[(int)(Math.random() * MULTIPART_CHARS.length)]);
        }
        return sb.toString();
    }

    /**
     * Same timeouts and headers as the other overload except Accept-Language. It is always a POST,
     * already connected on return, and the boundary in Content-Type must match the one writeParam
     * and endOutput write.
     */
    private static HttpURLConnection createConnection(String url, String boundary) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);               // 接続タイムアウト 指定時間経過でエラーとする
        connection.setReadTimeout(READ_TIMEOUT);                        // データ取得タイムアウト 同上
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", USER_AGENT);        // ユーザーエージェント Palu
        connection.setRequestProperty("Connection", "close");           // サーバーとのコネクションを保持しない(毎回新しく接続生成するのでコネクションはキープしない)
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.connect();

        return connection;
    }

    /**
     * マルチパートでのアプリからサーバーへのデータ送信開始時の処理
     * @param stream 送信先のストリーム
     */
    protected static void writeParam(OutputStream stream, String boundary, String key, String value) throws Exception
    {
        // One text part is a delimiter line, a Content-Disposition header naming the field, a
        // blank line, the value and a closing CRLF. Key and value go in as given and are encoded
        // as UTF-8 bytes.
        StringBuilder builder = new StringBuilder(100);
        builder.append("--").append(boundary);
        builder.append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
        builder.append("\r\n\r\n");
        builder.append(value);
        builder.append("\r\n");

        stream.write(builder.toString().getBytes("UTF-8"));
    }

    /**
     * マルチパートでのアプリからサーバーへのデータ送信終了時の処理
     * @param stream 送信先のストリーム
     * @throws IOException
     */
    protected static void endOutput(OutputStream stream, String boundary) throws IOException
    {
        // The final delimiter is the boundary with "--" on both sides. Closing the stream here
        // means nothing can be written after it.
        stream.write(("--" + boundary + "--").getBytes("UTF-8"));
        stream.flush();
        stream.close();
    }

    /**
     * Joins two strings with exactly one divChar between them. If neither side has it, it is
     * inserted ("a","b" gives "a/b"); if both have it, one copy is dropped ("a/","/b" gives
     * "a/b"); if only one side has it, the strings are simply concatenated.
     */
    public static String concatString(String base, String addStr, String divChar) {
        String newStr;
        if(!base.endsWith(divChar) && !addStr.startsWith(divChar)) {
            newStr = base + divChar + addStr;
        } else if(base.endsWith(divChar) && addStr.startsWith(divChar)) {
            newStr = base + addStr.substring(divChar.length());
        } else {
            newStr = base + addStr;
        }

        return newStr;
    }
}
