package com.evbevex.fisheye.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A minimal SMTP server on a loopback port that accepts every message and keeps it, for tests
 * of the mail the program sends.
 */
public class SmtpSink implements AutoCloseable {

    /** One message as the sink received it. */
    public static class Message {
        public final List<String> recipients = new ArrayList<String>();
        public final StringBuilder data = new StringBuilder();

        /** The value of the first header of that name (unfolded), or null. */
        public String header(String name) {
            // the headers end at the first empty line; a line beginning with white space continues the one before
            String headers = data.toString().split("\r?\n\r?\n", 2)[0].replaceAll("\r?\n(?=[ \t])", "");
            for (String line : headers.split("\r?\n")) {
                if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                    return line.substring(name.length() + 1).trim();
                }
            }
            return null;
        }
    }

    private final ServerSocket server;
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

    /** Listens on the first free port of the given range on the loopback address. */
    public SmtpSink(int firstPort, int lastPort) throws IOException {
        server = bind(firstPort, lastPort);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "smtp-sink");
        thread.setDaemon(true);
        thread.start();
    }

    private static ServerSocket bind(int firstPort, int lastPort) throws IOException {
        IOException last = null;
        for (int port = firstPort; port <= lastPort; port++) {
            try {
                return new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next message received, waiting up to the given time; null if none came. */
    public Message poll(long timeout, TimeUnit unit) throws InterruptedException {
        return messages.poll(timeout, unit);
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                try {
                    talk(socket);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private void talk(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        reply(out, "220 sink");
        Message message = new Message();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("RCPT TO:")) {
                message.recipients.add(line.substring(8).trim().replaceAll("^<|>$", ""));
                reply(out, "250 ok");
            } else if (command.equals("DATA")) {
                reply(out, "354 go on");
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    message.data.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
                }
                messages.add(message);
                message = new Message();
                reply(out, "250 kept");
            } else if (command.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                reply(out, "250 ok");
            }
        }
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }

    public void close() throws IOException {
        server.close();
    }
}
