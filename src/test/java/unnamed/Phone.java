package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import shopserver.ShopServer;

/**
 * Runs the MIDlet in MicroEmulator inside the test's JVM, from the JAD that the build writes,
 * and drives it through the keys of the phone.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** The stand-in shop server, on the JAD's port, over a copy of its data file and its sessions file. */
    static ShopServer server;
    static Path data;
    static Path sessions;

    /** Where MicroEmulator keeps the record stores: "memory", or "file" under user.home. */
    static String rms = "memory";

    /** Everything printed since start, MicroEmulator's lines included. */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private Phone() {
    }

    /** Copies what is printed into out. */
    private static final class Capture extends PrintStream {
        Capture(final PrintStream console) {
            super(new java.io.OutputStream() {
                public void write(int b) {
                    console.write(b);
                    synchronized (Phone.out) {
                        Phone.out.write(b);
                    }
                }
            }, true);
        }
    }

    /** Lines added to the build's JAD. */
    static final java.util.List<String> jadLines = new java.util.ArrayList<String>();

    /** Starts the MIDlet with the build's JAD, less the properties named in leftOut. */
    static void start(String... leftOut) throws Exception {
        System.setProperty("sms.gateway", "http://localhost:8960/sms");
        final PrintStream console = System.out;
        if (!(console instanceof Capture)) {
            System.setOut(new Capture(console));
        }
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            lines:
            for (String line : Files.readAllLines(new File("target/app.jad").toPath())) {
                for (String name : leftOut) {
                    if (line.startsWith(name + ":")) {
                        continue lines;
                    }
                }
                w.write(line + "\n");
            }
            for (String line : jadLines) {
                w.write(line + "\n");
            }
        }
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "cymeza.melocat.midp.CymezaMIDlet"});
    }

    /** Starts the server, then the MIDlet, and accepts the licence: activation and catalog. */
    static PromptScreen activate() throws Exception {
        data = Files.createTempFile("shop", ".txt");
        Files.copy(Paths.get("stubs/shop-data.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        sessions = Files.createTempFile("sessions", ".txt");
        startServer();
        start();
        waitFor(EulaScreen.class);
        press(LEFT_SOFT);
        waitFor(PopUpMenu.class);
        press(gameKey(javax.microedition.lcdui.Canvas.FIRE));
        return waitForPrompt("Check for updates?");
    }

    /** Starts a new server over the data and sessions files, in place of the one running. */
    static void startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new ShopServer(8960, data, sessions);
        server.start();
    }

    /** Adds lines to the server's data file. */
    static void addData(String... lines) throws Exception {
        Files.write(data, java.util.Arrays.asList(lines), StandardOpenOption.APPEND);
    }

    static String text(PromptScreen prompt) throws Exception {
        return (String) field(prompt, "text");
    }

    /** Waits up to ten seconds for a prompt that shows the text. */
    static PromptScreen waitForPrompt(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            BaseScreen s = ShopController.instance == null ? null : screen();
            if (s instanceof PromptScreen && text.equals(text((PromptScreen) s))) {
                settle();
                return (PromptScreen) s;
            }
            Thread.sleep(50);
        }
        BaseScreen s = screen();
        throw new AssertionError("no prompt '" + text + "' but " + s
                + (s instanceof PromptScreen ? ": " + text((PromptScreen) s) : ""));
    }

    /** Answers No to the update check: the main screen. */
    static MainScreen mainScreen() throws Exception {
        activate();
        press(RIGHT_SOFT);
        return waitFor(MainScreen.class);
    }

    /** Opens the buy screen of Anna Berg's song at the index (Pop, Song tab). */
    static BuyScreen buyScreen(int song) throws Exception {
        mainScreen();
        press(gameKey(javax.microedition.lcdui.Canvas.FIRE));
        waitFor(ShopScreen.class);
        press(gameKey(javax.microedition.lcdui.Canvas.RIGHT));
        for (int i = 0; i < song; i++) {
            press(gameKey(javax.microedition.lcdui.Canvas.DOWN));
        }
        press(LEFT_SOFT);
        return waitFor(BuyScreen.class);
    }

    /** The catalog that the screens show. */
    static Catalog catalog() throws Exception {
        return (Catalog) field(ShopController.instance, "currentState");
    }

    /** Chooses the item at the index of a pop-up menu. */
    static void choose(int index) throws Exception {
        press(LEFT_SOFT);
        PopUpMenu menu = waitFor(PopUpMenu.class);
        // The menu keeps the item chosen last.
        ScrollableList list = (ScrollableList) field(menu, "list");
        while (list.getActiveIndex() != index) {
            press(gameKey(list.getActiveIndex() < index ? javax.microedition.lcdui.Canvas.DOWN
                    : javax.microedition.lcdui.Canvas.UP));
        }
        press(gameKey(javax.microedition.lcdui.Canvas.FIRE));
    }

    static int count(String command) {
        return java.util.Collections.frequency(server.commands, command);
    }

    /** Waits up to five seconds for the text to be printed: MicroEmulator prints some of its lines later. */
    static void waitPrinted(String text) throws Exception {
        for (int i = 0; i < 100 && !printed().contains(text); i++) {
            Thread.sleep(50);
        }
        if (!printed().contains(text)) {
            throw new AssertionError("not printed: " + text);
        }
    }

    static String printed() {
        synchronized (out) {
            return out.toString();
        }
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static BaseScreen screen() throws Exception {
        return (BaseScreen) field(UiEngine.getInstance(), "currentScreen");
    }

    static String softKey(boolean left) throws Exception {
        Command c = (Command) field(UiEngine.getInstance(), left ? "leftCommand" : "rightCommand");
        return c == null ? null : c.getLabel();
    }

    /** Waits up to ten seconds for a screen of the given class. */
    static <T extends BaseScreen> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            BaseScreen s = ShopController.instance == null ? null : screen();
            if (type.isInstance(s)) {
                settle();
                return type.cast(s);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " but " + screen());
    }

    /** Presses a key on the event thread and waits until it is handled. */
    static void press(final int keyCode) throws Exception {
        ShopController.instance.host.invokeLater(new Runnable() {
            public void run() {
                UiEngine.getInstance().keyPressed(keyCode);
            }
        });
        settle();
    }

    /** Waits until the event thread has handled what is queued before now. */
    static void settle() throws Exception {
        final Object done = new Object();
        synchronized (done) {
            ShopController.instance.host.invokeLater(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(3000);
        }
    }

    static int gameKey(int action) {
        return UiEngine.getInstance().getKeyCode(action);
    }
}
