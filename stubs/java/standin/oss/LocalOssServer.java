// Stand-in for the Aliyun OSS service, which cannot be reached here: a small in-memory,
// path-style OSS-compatible HTTP server on loopback answering what aliyun-sdk-oss sends for put
// and get object and for initiate, upload part, complete and abort multipart upload, with the
// headers and XML the client parses. Signatures are not checked; any bucket name is accepted.
// A plain socket server rather than com.sun.net.httpserver, whose response headers come out as
// "X-oss-meta-..." while the client only reads user metadata from lower-case "x-oss-meta-...".
// Start: java stubs/java/standin/oss/LocalOssServer.java <port>   (0 picks a free port)
package standin.oss;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalOssServer {

    private static final int MIN_PART_SIZE = 100 * 1024;
    private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(.*?)</ETag>");

    private final ServerSocket serverSocket;
    /** "bucket/key" to stored object; the headers include etag and the kept metadata. */
    private final Map<String, Stored> objects = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static class Stored {
        byte[] data;
        Map<String, String> headers;
    }

    private static class Upload {
        String path;
        Map<String, String> headers;
        Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
    }

    private static class Reply {
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    public LocalOssServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptLoop, "local-oss-" + getPort()).start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        LocalOssServer server = new LocalOssServer(Integer.parseInt(args[0]));
        System.out.println("OSS stand-in on http://127.0.0.1:" + server.getPort());
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One request per connection, answered with "Connection: close". */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                    : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            URI uri = new URI(requestLine[1]);
            Reply reply = handle(requestLine[0], uri.getPath().substring(1), query(uri.getRawQuery()), headers, body);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " OSS\r\n");
            reply.headers.put("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            reply.headers.put("Content-Length", String.valueOf(reply.body.length));
            reply.headers.put("Connection", "close");
            reply.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Reply handle(String method, String path, Map<String, String> query, Map<String, String> headers,
                         byte[] body) throws Exception {
        String uploadId = query.get("uploadId");
        if ("PUT".equals(method) && uploadId != null) {
            Upload upload = uploads.get(uploadId);
            if (upload == null) {
                return error(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            upload.parts.put(Integer.parseInt(query.get("partNumber")), body);
            Reply reply = new Reply();
            reply.headers.put("ETag", etag(body));
            return reply;
        }
        if ("PUT".equals(method)) {
            // Any Content-MD5 header is ignored and the body is stored as sent, whereas OSS
            // compares that digest with the body and rejects a mismatch.
            return store(path, body, headers, "");
        }
        // Any Range header is ignored, so the whole object always comes back with status 200 and
        // without a Last-Modified header; OSS answers a range request with 206 and only the
        // requested bytes.
        if ("GET".equals(method)) {
            Stored stored = objects.get(path);
            if (stored == null) {
                return error(404, "NoSuchKey", "The specified key does not exist.");
            }
            Reply reply = new Reply();
            reply.headers.putAll(stored.headers);
            reply.headers.putIfAbsent("Content-Type", "application/octet-stream");
            reply.body = stored.data;
            return reply;
        }
        if ("POST".equals(method) && query.containsKey("uploads")) {
            Upload upload = new Upload();
            upload.path = path;
            upload.headers = headers;
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            uploads.put(id, upload);
            return xml(200, "<InitiateMultipartUploadResult><Bucket>" + bucket(path) + "</Bucket><Key>" + key(path)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        }
        if ("POST".equals(method) && uploadId != null) {
            Upload upload = uploads.get(uploadId);
            if (upload == null || !upload.path.equals(path)) {
                return error(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            Map<Integer, String> listed = new TreeMap<>();
            Matcher matcher = PART.matcher(new String(body, StandardCharsets.UTF_8));
            while (matcher.find()) {
                listed.put(Integer.parseInt(matcher.group(1)), matcher.group(2).replace("&quot;", "").replace("\"", ""));
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            int left = listed.size();
            for (Map.Entry<Integer, String> entry : listed.entrySet()) {
                byte[] part = upload.parts.get(entry.getKey());
                if (part == null || !etag(part).equals("\"" + entry.getValue() + "\"")) {
                    return error(400, "InvalidPart", "One or more of the specified parts could not be found.");
                }
                if (--left > 0 && part.length < MIN_PART_SIZE) {
                    return error(400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed.");
                }
                joined.write(part);
            }
            Reply reply = store(path, joined.toByteArray(), upload.headers, "-" + listed.size());
            if (reply.status != 200) {
                return reply;
            }
            uploads.remove(uploadId);
            return xml(200, "<CompleteMultipartUploadResult><Location>" + path + "</Location><Bucket>" + bucket(path)
                    + "</Bucket><Key>" + key(path) + "</Key><ETag>" + reply.headers.get("ETag")
                    + "</ETag></CompleteMultipartUploadResult>");
        }
        if ("DELETE".equals(method) && uploadId != null) {
            if (uploads.remove(uploadId) == null) {
                return error(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            Reply reply = new Reply();
            reply.status = 204;
            return reply;
        }
        // Every other request, such as a HEAD or a DELETE of an object without an uploadId,
        // answers 405 here, whereas OSS serves those operations.
        return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** Keeps the content headers and x-oss-meta-*, honouring x-oss-forbid-overwrite. */
    private Reply store(String path, byte[] data, Map<String, String> headers, String etagSuffix) throws Exception {
        if ("true".equalsIgnoreCase(headers.get("x-oss-forbid-overwrite")) && objects.containsKey(path)) {
            return error(409, "FileAlreadyExists", "The object you specified already exists and can not be overwritten.");
        }
        Stored stored = new Stored();
        stored.data = data;
        stored.headers = new LinkedHashMap<>();
        headers.forEach((name, value) -> {
            if (name.startsWith("x-oss-meta-") || name.equals("content-disposition") || name.equals("cache-control")
                    || name.equals("content-encoding")) {
                stored.headers.put(name, value);
            } else if (name.equals("content-type")) {
                stored.headers.put("Content-Type", value);
            }
        });
        String etag = etag(data);
        stored.headers.put("ETag", etag.substring(0, etag.length() - 1) + etagSuffix + "\"");
        objects.put(path, stored);
        Reply reply = new Reply();
        reply.headers.put("ETag", stored.headers.get("ETag"));
        return reply;
    }

    private static Reply error(int status, String code, String message) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static Reply xml(int status, String xml) {
        Reply reply = new Reply();
        reply.status = status;
        reply.headers.put("Content-Type", "application/xml");
        reply.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static String etag(byte[] data) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        return "\"" + String.format("%032X", new BigInteger(1, md5)) + "\"";
    }

    private static String bucket(String path) {
        return path.substring(0, path.indexOf('/'));
    }

    private static String key(String path) {
        return path.substring(path.indexOf('/') + 1);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        return query;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
            body.write(in.readNBytes(size));
            readLine(in);
        }
        while (!readLine(in).isEmpty()) {
            // trailers
        }
        return body.toByteArray();
    }

    private static int chunkSize(InputStream in) throws IOException {
        return Integer.parseInt(readLine(in).split(";")[0].trim(), 16);
    }
}
