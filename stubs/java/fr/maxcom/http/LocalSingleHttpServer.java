// Stand-in for the libmedia LocalSingleHttpServer: a loopback HTTP server (127.0.0.1, a free
// port) that serves one file, the one last passed to getURL, decrypted with the given Cipher.
// Requests are answered one at a time with the whole file (no ranges).
package fr.maxcom.http;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class LocalSingleHttpServer {
    private Cipher cipher;
    private ServerSocket serverSocket;
    private volatile String filePath;

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "LocalSingleHttpServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            serverSocket.close(); // ends the serving thread
        } catch (IOException e) {
            // already closed
        }
    }

    public String getURL(String path) {
        filePath = path;
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + Uri.encode(new File(path).getName());
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String line;
                while ((line = reader.readLine()) != null && line.length() > 0) {
                    // request line and headers: the answer is always the one file
                }
                OutputStream out = socket.getOutputStream();
                String path = filePath;
                if (path == null || !new File(path).isFile()) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                    continue;
                }
                String type = URLConnection.guessContentTypeFromName(path);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                        + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                sendFile(path, out);
            } catch (IOException e) {
                // the client went away; wait for the next one
            }
        }
    }

    private void sendFile(String path, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(path);
        if (cipher != null) {
            in = new CipherInputStream(in, cipher);
        }
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            in.close(); // closing the cipher stream also resets the cipher for the next request
        }
    }
}
