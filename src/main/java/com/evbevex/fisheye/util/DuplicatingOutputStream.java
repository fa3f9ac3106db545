package com.evbevex.fisheye.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An output stream that passes every byte written to each of its clients, in the order they were
 * added, so one stream of content can feed several consumers.
 */
public class DuplicatingOutputStream extends OutputStream
{
    /**
     * A receiver of the duplicated bytes.
     */
    public interface Client
    {
        void write(int b) throws IOException;

        void write(byte[] b, int off, int len) throws IOException;
    }

    private final List<Client> clients = new ArrayList<Client>();

    public void addClient(Client client)
    {
        clients.add(client);
    }

    @Override
    public void write(int b) throws IOException
    {
        for (Client client : clients)
        {
            client.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        for (Client client : clients)
        {
            client.write(b, off, len);
        }
    }
}
