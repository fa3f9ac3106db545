package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.io.ReaderLineReader;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads lines and lets the reader put lines back; the line pushed back last is read first.
 */
public class PushbackLineReader {

    /**
     * Told before every line is read, pushed back or not.
     */
    public interface OnReadCallback {
        void onRead();
    }

    private final ReaderLineReader in;
    private final OnReadCallback callback;
    private final Deque<String> pushedBack = new ArrayDeque<String>();
    private int lineCount = 0;

    public PushbackLineReader(ReaderLineReader in, OnReadCallback callback) {
        this.in = in;
        this.callback = callback;
    }

    /**
     * Returns null at the end of the input.
     */
    public String readLine() throws IOException {
        if (callback != null) {
            callback.onRead();
        }
        String line = pushedBack.isEmpty() ? in.readLine() : pushedBack.pop();
        if (line != null) {
            lineCount++;
        }
        return line;
    }

    public void pushBack(String line) {
        pushedBack.push(line);
        lineCount--;
    }

    /**
     * The number of the line last read, from 1.
     */
    public int getLineCount() {
        return lineCount;
    }
}
