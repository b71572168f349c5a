// Stand-in for the host application: the link to the extension's server side, which keeps
// the server's files in a folder and runs build tasks that build nothing themselves.
package com.spss.psapi.extensions.common;

import com.spss.psapi.extensions.common.spi.MessageListener;
import com.spss.psapi.session.SessionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class ExtensionInteractor {

    /** The pause between a task's messages, in milliseconds. */
    private static final long TASK_PAUSE = 250;
    private static final String[] TASK_STEPS = {"progress:25", "progress:50", "progress:75", "finished"};

    private final File folder;
    private final List<MessageListener> listeners = new ArrayList<MessageListener>();
    private final List<String> heldMessages = new ArrayList<String>();
    private boolean deliveryBlocked;
    private int lastTaskId;

    public ExtensionInteractor(File folder) {
        this.folder = folder;
    }

    /**
     * "start" starts a build task with the next id and answers with that id; the task is
     * announced as started before the answer, and its own thread broadcasts the rest.
     */
    public String request(String request) throws SessionException {
        if (!request.equals("start")) {
            throw new SessionException("unknown request: " + request);
        }
        final String id;
        synchronized (this) {
            id = String.valueOf(++lastTaskId);
        }
        broadcast("Task:" + id + ";started");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String step : TASK_STEPS) {
                    try {
                        Thread.sleep(TASK_PAUSE);
                    } catch (InterruptedException e) {
                        return;
                    }
                    broadcast("Task:" + id + ";" + step);
                }
            }
        }).start();
        return id;
    }

    public void putContent(String name, InputStream content) throws SessionException {
        try {
            Files.copy(content, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SessionException("cannot store " + name, e);
        }
    }

    public void getContent(String name, OutputStream content) throws SessionException {
        File file = new File(folder, name);
        if (!file.isFile()) {
            throw new SessionException("no such file on the server: " + name);
        }
        try {
            Files.copy(file.toPath(), content);
        } catch (IOException e) {
            throw new SessionException("cannot read " + name, e);
        }
    }

    public String getContentAsUTF8(String name) throws SessionException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        getContent(name, content);
        return new String(content.toByteArray(), StandardCharsets.UTF_8);
    }

    public synchronized void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /** While blocked, messages are held; unblocking delivers the held ones in order. */
    public synchronized void setMessageDeliveryBlocked(boolean blocked) {
        deliveryBlocked = blocked;
        if (!blocked) {
            for (String message : heldMessages) {
                deliver(message);
            }
            heldMessages.clear();
        }
    }

    /** Sends a message from the server side to every listener. */
    public synchronized void broadcast(String message) {
        if (deliveryBlocked) {
            heldMessages.add(message);
        } else {
            deliver(message);
        }
    }

    private void deliver(String message) {
        for (MessageListener listener : listeners) {
            listener.messageReceived(message);
        }
    }
}
