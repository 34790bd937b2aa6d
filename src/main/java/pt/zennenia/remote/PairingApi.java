/*
 * Performs one HTTP exchange with origin + path: it optionally sends a JSON body, rejects any
 * status outside 200–299 with an IOException, reads the whole answer and parses it as one JSON
 * object. The connection is disconnected in the finally block, whether the call returns or throws.
 * Only the static request method is usable, since the private constructor prevents instances.
 */
package pt.zennenia.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends one request to the server and returns its JSON answer. */
final class PairingApi {
    private PairingApi() { }

    static JSONObject request(String origin, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // With a null body no output stream is opened and nothing is sent, so only the method
            // and path reach the server.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A 404, for example, becomes IOException("HTTP 404"), and the body is never read.
            if (status < 200 || status > 299) throw new IOException("HTTP " + status);
            // readAllBytes is newer than minSdk 28.
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and each pass copies only the count just read,
                // never the whole 8192-byte buffer.
                for (int read; (read = input.read(buffer)) != -1;) answer.write(buffer, 0, read);
            }
            // Decoding once, after all chunks are gathered, keeps a multi-byte UTF-8 character
            // that was split across two reads intact.
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
