/*
 * Drives the cache messages that the game script sends on "sendToNative_Update" against a local
 * HTTP server, checking the files written under UpdateProxy.rootPath and the answers recorded in
 * sentToJs. Each test starts the game through StartTest.startGame and then points UpdateProxy.host
 * at the server. Downloads answer from their own threads, so those tests poll with await before
 * asserting, while saveLocalMd5 and fileExits answers are checked straight after the call. The
 * last test calls helpers of SDKMsgTool and UpdateProxy directly.
 */
package com.torvalor.weiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheMessagesTest {
    private HttpServer server;
    /**
     * Counts every request the "/" context serves, so a body tells which copy it was and a test
     * can prove that no download happened at all.
     */
    private final AtomicInteger served = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which start() reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is the request path plus the running count: the first GET of
            // /resource/assets/hero.png answers "/resource/assets/hero.png copy 1", the next one
            // "… copy 2".
            byte[] body = (exchange.getRequestURI().getPath() + " copy " + served.incrementAndGet())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // HttpServer hands a request to the context with the longest matching prefix, so paths
        // under /drop/ come here and not to "/".
        server.createContext("/drop/", exchange -> {
            // Sends one chunk, then the connection drops before the last one.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Starts the game, then points the downloads at the loopback server. */
    private MainActivity start() throws Exception {
        MainActivity game = StartTest.startGame(null);
        // This replaces the host that MainActivity set. The trailing slash lets a relative url
        // such as resource/assets/hero.png reach the server as /resource/assets/hero.png.
        UpdateProxy.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return game;
    }

    private static void update(MainActivity game, String message) {
        // callNative runs the registered callback on the calling thread, so anything the handler
        // does synchronously has finished when this returns.
        game.nativeAndroid.callNative("sendToNative_Update", message);
    }

    /** Waits up to 10 seconds for done: downloads answer from their own threads. */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // On timeout this returns quietly and leaves it to the caller's assert to fail.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static void awaitSent(MainActivity game, String message, int times) throws Exception {
        // Counting works on a copy because download threads may add to sentToJs during the count,
        // and iterating a synchronized list is not locked by itself.
        await(() -> Collections.frequency(new ArrayList<>(game.nativeAndroid.sentToJs), message) >= times);
        // Checking the exact count after waiting catches both a missing answer and an extra one.
        assertEquals(times, Collections.frequency(new ArrayList<>(game.nativeAndroid.sentToJs), message));
    }

    /** What the engine records for message on name (org.json writes "/" as "\/"). */
    private static String toJs(String name, String message) throws Exception {
        return name + " " + new JSONObject(message);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void preloadDownloadsIntoTheCacheReplacingAnOlderCopy() throws Exception {
        MainActivity game = start();
        String preload = "{\"key\":\"preload\",\"url\":\"resource/assets/hero.png\"}";
        String answer = toJs("sendToJS_Update", preload);
        update(game, preload);
        // The answer echoes the request as it came, with no fields added.
        awaitSent(game, answer, 1);
        File cached = new File(UpdateProxy.rootPath + "resource/assets/hero.png");
        assertEquals("/resource/assets/hero.png copy 1", read(cached));

        // The second preload is served as copy 2, and the file reads copy 2, so the old copy was
        // overwritten rather than kept.
        update(game, preload);
        awaitSent(game, answer, 2);
        assertEquals("/resource/assets/hero.png copy 2", read(cached));
    }

    @Test
    public void aDroppedDownloadLeavesNoPartialFileAndTellsTheScript() throws Exception {
        MainActivity game = start();
        update(game, "{\"key\":\"preload\",\"url\":\"drop/hero.png\"}");
        await(() -> !new ArrayList<>(game.nativeAndroid.sentToJs).isEmpty());
        // Strips the channel name so that the rest parses as JSON.
        JSONObject answer = new JSONObject(StartTest.lastSent(game).substring("sendToJS_Update ".length()));
        assertEquals("drop/hero.png", answer.getString("url"));
        assertTrue(answer.has("error"));
        // Ten bytes did arrive before the drop, yet no file may remain at the target path.
        assertFalse(new File(UpdateProxy.rootPath + "drop/hero.png").exists());
    }

    @Test
    public void saveLocalMd5WritesTheDataAsJson() throws Exception {
        MainActivity game = start();
        update(game, "{\"key\":\"saveLocalMd5\",\"url\":\"resource/md5.json\",\"data\":{\"hero.png\":\"ab12\"}}");
        // The answer keeps key and url but leaves out data.
        assertEquals(toJs("sendToJS_Update", "{\"key\":\"saveLocalMd5\",\"url\":\"resource/md5.json\"}"),
                StartTest.lastSent(game));
        assertEquals("{\"hero.png\":\"ab12\"}", read(new File(UpdateProxy.rootPath + "resource/md5.json")));
    }

    @Test
    public void fileExitsTellsWhetherTheFileIsCached() throws Exception {
        MainActivity game = start();
        // Saves an empty object first, so that the first fileExits below finds a file.
        update(game, "{\"key\":\"saveLocalMd5\",\"url\":\"resource/md5.json\",\"data\":{}}");
        update(game, "{\"key\":\"fileExits\",\"url\":\"resource/md5.json\"}");
        update(game, "{\"key\":\"fileExits\",\"url\":\"resource/none.json\"}");
        // Both answers are sent synchronously, so the last two entries are the two fileExits
        // replies in call order; the field is spelled "exits".
        int last = game.nativeAndroid.sentToJs.size() - 1;
        assertEquals(toJs("sendToJS_Update", "{\"key\":\"fileExits\",\"url\":\"resource/md5.json\",\"exits\":true}"),
                game.nativeAndroid.sentToJs.get(last - 1));
        assertEquals(toJs("sendToJS_Update", "{\"key\":\"fileExits\",\"url\":\"resource/none.json\",\"exits\":false}"),
                game.nativeAndroid.sentToJs.get(last));
    }

    @Test
    public void pathsOutsideTheCacheRootAreRefused() throws Exception {
        MainActivity game = start();
        // None of these three url values may be answered, fetched or written, because each climbs
        // above the cache root.
        update(game, "{\"key\":\"preload\",\"url\":\"../../x.png\"}");
        update(game, "{\"key\":\"saveLocalMd5\",\"url\":\"../../evil/x.json\",\"data\":{}}");
        update(game, "{\"key\":\"fileExits\",\"url\":\"../../x.png\"}");
        // A download answers from its own thread: wait for a later one before looking.
        update(game, "{\"key\":\"preload\",\"url\":\"ok.png\"}");
        awaitSent(game, "sendToJS_Update {\"key\":\"preload\",\"url\":\"ok.png\"}", 1);
        // Only the ok.png answer counts, so the three refused messages got no answer at all.
        assertEquals(1, game.nativeAndroid.sentToJs.stream().filter(m -> m.startsWith("sendToJS_Update")).count());
        // Only ok.png reached the server.
        assertEquals(1, served.get());
        assertFalse(new File(UpdateProxy.rootPath + "../../x.png").exists());
        assertFalse(new File(UpdateProxy.rootPath + "../../evil").exists());
    }

    @Test
    public void cleanDeletesTheWholeCache() throws Exception {
        MainActivity game = start();
        // A nested folder and a top-level file check that the deletion recurses.
        update(game, "{\"key\":\"saveLocalMd5\",\"url\":\"resource/assets/a/md5.json\",\"data\":{}}");
        update(game, "{\"key\":\"saveLocalMd5\",\"url\":\"top.json\",\"data\":{}}");
        // clean goes over "sendToNative", not the update channel, and its answer echoes the
        // action.
        game.nativeAndroid.callNative("sendToNative", "{\"action\":\"clean\"}");
        assertEquals("sendtojs {\"action\":\"clean\"}",
                StartTest.lastSent(game));
        // The root folder itself is gone, not just its contents.
        assertFalse(new File(UpdateProxy.rootPath).exists());
    }

    @Test
    public void publicHelpers() throws Exception {
        String random = SDKMsgTool.getRandomString();
        // 13 characters: a five-digit number from 10000 to 99999, then today's date as yyyyMMdd.
        assertEquals(13, random.length());
        int number = Integer.parseInt(random.substring(0, 5));
        assertTrue(number >= 10000 && number <= 99999);
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), random.substring(5));

        // Malformed text gives null instead of an exception.
        assertNull(SDKMsgTool.parseJson("{not json"));
        assertEquals(3, SDKMsgTool.parseJson("{\"a\":3}").getInt("a"));

        File root = Files.createTempDirectory("cache").toFile();
        UpdateProxy.testDir(root.getPath() + "/", "https://cdn.game.example/index_native.html");
        // The URL's scheme and host become nested folders under the root.
        assertTrue(new File(root, "https/cdn.game.example").isDirectory());
    }
}
