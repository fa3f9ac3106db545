package com.evbevex.fisheye.ctl;

import com.atlassian.fisheye.web.NetworkLocation;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * A command that a running instance carries out: it is sent over the control port that
 * {@link ShutdownService} listens on (the config's control-bind). The request is the config's control-key,
 * then what {@link #sendCommand} writes, then an empty line. The instance answers with lines of
 * output; a failure ends with the control key followed by the status code.
 */
public abstract class BaseRemoteCommand extends BaseCommand {

    /** The command's arguments, left for {@link #processArgs()} to take. */
    protected List<String> args;

    /**
     * Takes this command's options from {@link #args}; false when they are wrong.
     */
    protected abstract boolean processArgs();

    /**
     * Writes the command name and its parameters, each line ending in CRLF.
     */
    protected abstract void sendCommand(OutputStream out) throws IOException;

    public int mainImpl(String[] argv) {
        setupLogging(true);
        args = new LinkedList<String>(Arrays.asList(argv));
        if (!handleCommonArguments(args, System.err) || !processArgs()) {
            return FAILURE;
        }

        final NetworkLocation control;
        final String controlKey;
        try {
            ConfigDocument.Config config = RootConfig.parseDocument(AppConfig.getConfigurationFile(), new XmlOptions()).getConfig();
            control = new NetworkLocation(config.getControlBind());
            controlKey = config.getControlKey();
        } catch (XmlException e) {
            System.err.println("Could not read " + AppConfig.getConfigurationFile() + ": " + e.getMessage());
            return FAILURE;
        } catch (IOException e) {
            System.err.println("Could not read " + AppConfig.getConfigurationFile() + ": " + e.getMessage());
            return FAILURE;
        } catch (IllegalArgumentException e) {
            System.err.println("Invalid control-bind in " + AppConfig.getConfigurationFile() + ": " + e.getMessage());
            return FAILURE;
        }
        // An instance bound to every interface is reached on loopback.
        final InetAddress address = control.getInetAddress() != null ? control.getInetAddress() : InetAddress.getLoopbackAddress();

        Socket socket = null;
        try {
            socket = new Socket(address, control.getPort());
            OutputStream out = socket.getOutputStream();
            out.write((controlKey + "\r\n").getBytes());
            sendCommand(out);
            out.write("\r\n".getBytes());
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            int status = SUCCESS;
            String line;
            while ((line = in.readLine()) != null) {
                if (controlKey.equals(line)) {
                    String code = in.readLine();
                    status = code == null ? FAILURE : Integer.parseInt(code.trim());
                } else {
                    System.out.println(line);
                }
            }
            return status;
        } catch (IOException e) {
            System.err.println("Could not reach the instance on its control port " + control + ": " + e.getMessage());
            return FAILURE;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing is all that is left
                }
            }
        }
    }
}
