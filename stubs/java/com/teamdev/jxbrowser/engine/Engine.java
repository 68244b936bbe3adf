// Stand-in for the commercial browser engine (JxBrowser): only the members this program calls, handing on to JavaFX WebView.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.proxy.Proxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the browsers. A user data directory is locked while the engine is open, so a second
 * engine (in this or another process) cannot share it.
 */
public final class Engine {

    private static final String LOCK_NAME = "engine.lock";

    private final Path userDataDir;
    private final FileChannel lockChannel;
    private final Network network;
    private final Proxy proxy;
    private final List<Browser> browsers;
    private boolean closed;

    public static Engine newInstance(EngineOptions engineOptions) {
        return new Engine(engineOptions.userDataDir());
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        // No user data directory is set, so nothing is locked and WebView keeps its default;
        // JxBrowser would use a temporary directory instead.
        return new Engine(null);
    }

    private Engine(Path userDataDir) {
        this.userDataDir = userDataDir;
        this.lockChannel = userDataDir == null ? null : lock(userDataDir);
        this.network = new Network();
        this.proxy = new Proxy();
        this.browsers = new ArrayList<>();
        this.closed = false;
    }

    private static FileChannel lock(Path userDataDir) {
        FileLock lock = null;
        FileChannel channel = null;
        try {
            Files.createDirectories(userDataDir);
            channel = FileChannel.open(userDataDir.resolve(LOCK_NAME), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        if (lock == null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            throw new UserDataDirectoryAlreadyInUseException(userDataDir);
        }

        return channel;
    }

    public synchronized boolean isClosed() {
        return this.closed;
    }

    /**
     * Closes every browser of this engine and frees the user data directory.
     */
    public synchronized void close() {
        if (this.closed) {
            return;
        }

        this.closed = true;
        for (Browser browser : this.browsers) {
            browser.close();
        }
        this.browsers.clear();

        if (this.lockChannel != null) {
            try {
                this.lockChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Network network() {
        return this.network;
    }

    public Proxy proxy() {
        return this.proxy;
    }

    /**
     * Must be called on the JavaFX application thread, where WebView is made.
     */
    public synchronized Browser newBrowser() {
        if (this.closed) {
            throw new IllegalStateException("engine is closed.");
        }

        Browser browser = new Browser(this.userDataDir == null ? null : this.userDataDir.toFile());
        this.browsers.add(browser);
        return browser;
    }
}
