/*
 * Runs a mobile music shop client from one controller that receives both screen actions and task
 * results, keeping an integer state that holds the current prompt, running task or visible screen.
 * start loads stored properties, configuration, session, status flags, rights and registration,
 * then queues a catalog read. Tasks are built here with a ClientListener around this controller,
 * and onComplete and onError handle their outcomes by resetting state and calling advanceState.
 * advanceState picks the next startup prompt, catalog download or screen, and onAction maps user
 * events onto prompts, tasks and screens. A stack of screen codes records navigation, and small
 * binary records saved through the host keep rights, properties, status and registration between
 * runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Implements both listener interfaces, so screens report user events through onAction and tasks
 * report through onProgress, onComplete and onError, all sharing the fields below.
 */
public final class ShopController implements ScreenListener, TaskListener {
    /**
     * Set by the constructor, so it refers to the most recently constructed controller.
     */
    public static ShopController instance;

    public final MidletContext host;
    /**
     * Handed to every task created here in place of this controller; it is built from the host and
     * this instance.
     */
    private final TaskListener taskListener;

    /**
     * These configuration strings are filled by loadConfig from host properties and are read again
     * whenever a server message overrides properties.
     */
    private String authSmsUri;
    private String hostGprsUri;
    private String premiumPath;
    private String licenseKey;
    /**
     * Loaded at start and replaced, then persisted, when a registration message carries a
     * different decoded string.
     */
    public String registrationString;
    private String carrier;

    public String agentName;
    public final String clientVersion;
    private final String locale, platform;
    /**
     * Fixed at 2 by the constructor and sent with every midp info query.
     */
    private final int protocolVersion;

    /**
     * catalogState is final and holds the main catalog menu; searchState is created on the first
     * search result; currentState points at whichever of the two the screens and tasks read from.
     */
    private final Catalog catalogState = new Catalog();
    private Catalog searchState;
    private Catalog currentState;

    /**
     * One selection object is shared by the shop, buy and play screens, and tasks read the chosen
     * item's id, price, discount, purchase URL and clip data from it.
     */
    private SelectionState trackSelection;

    private UiEngine manager;
    private final PromptScreen promptScreen;
    /**
     * waitScreen shows a running task with a Cancel command; cancelScreen replaces it after a
     * cancel until the task reports back.
     */
    private final ProgressScreen waitScreen, cancelScreen;
    private EulaScreen eulaScreen;
    private BuyScreen buyScreen;
    private MainScreen catalogScreen;
    private PlayScreen playScreen;
    private ShopScreen shopScreen;
    private RegisterScreen registerScreen;
    private ShopScreen searchResultsScreen;

    /**
     * Started at the end of start and stopped by saveState; tasks only run between those calls.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    /**
     * Holds Integer screen codes beneath the current screen; showScreen pushes and popScreen pops.
     */
    private final Stack screenStack = new Stack();
    /**
     * Maps an item id, as a decimal string, to its rights URL string; loaded at start and saved on
     * new rights and on saveState.
     */
    private final Hashtable rights = new Hashtable();

    /**
     * State codes share one int field, so each group uses its own range: prompts are small
     * positives, tasks negatives, screens 1000 and up; event codes live only in onAction's event
     * argument.
     */
    private final static int STATE_NULL = 0;

    private final static int PROMPT_EULA = 1;
    private final static int PROMPT_ACTIVATE = 2;
    private final static int PROMPT_STARTUP = 3;
    private final static int PROMPT_CHECK_UPDATES = 4;
    private final static int PROMPT_UPDATE_CATALOG = 5;
    private final static int PROMPT_UPDATE_PROGRAM = 6;
    private final static int PROMPT_SERVER_MESSAGE = 7;
    private final static int PROMPT_NO_UPDATES = 10;
    private final static int PROMPT_READ_MUSIC_FILES = 11;
    private final static int PROMPT_EXIT = 12;
    private final static int PROMPT_INFO_MESSAGE = 13;

    private final static int TASK_READ_CATALOG = -1;
    private final static int TASK_ACTIVATE = -2;
    private final static int TASK_CHECK_UPDATES = -3;
    private final static int TASK_UPDATE_CATALOG = -4;
    private final static int TASK_READ_MUSIC_FILES = -6;
    private final static int TASK_BUY = -7;
    private final static int TASK_DOWNLOAD_FULL = -8;
    private final static int TASK_DOWNLOAD_CLIP = -9;
    private final static int TASK_REGISTER = -10;
    private final static int TASK_SEARCH = -11;

    private final static int SHOW_SPLASH = 1000;
    private final static int SHOW_CATALOG = 1001;
    private final static int SHOW_SHOP_SCREEN = 1003;
    private final static int SHOW_BUY_SCREEN = 1004;
    private final static int SHOW_PLAY_SCREEN = 1005;
    private final static int SHOW_REGISTER_SCREEN = 1006;
    private final static int SHOW_PROMPT_SCREEN = 1007;
    private final static int SHOW_SEARCH_RESULTS = 1008;

    /**
     * Event codes passed by screens to onAction.
     */
    private final static int EVENT_CONFIRM = 501;
    private final static int EVENT_DISMISS = 502;
    private final static int EVENT_EXIT = 503;
    private final static int EVENT_GENRE_SELECTED = 504;
    private final static int EVENT_ITEM_SELECTED = 505;
    private final static int EVENT_BUY = 506;
    private final static int EVENT_DOWNLOAD = 507;
    private final static int EVENT_PREVIEW = 508;
    private final static int EVENT_PLAY = 509;
    private final static int EVENT_READ_LICENSE = 510;
    private final static int EVENT_REGISTER_UI = 511;
    private final static int EVENT_REGISTER_CODE = 512;

    /**
     * defaultState becomes SHOW_SPLASH once configuration is valid and is what state falls back to
     * whenever a task ends; screen is the top of the navigation stack.
     */
    private int defaultState = STATE_NULL, state = STATE_NULL, screen = STATE_NULL;
    /**
     * The most recently enqueued task, cleared when any task ends or is cancelled; a dismiss is
     * treated as a cancel only while this is non-null.
     */
    private AsyncTask activeTask;

    private SecureSession session;
    /**
     * startupText is shown once and then nulled; newProgramUrl comes from a newprogram message;
     * registerCode is set only while a register task is being built.
     */
    private String startupText, newProgramUrl, serverMessage, registerCode;
    /**
     * When non-null, its text is appended once to the exit prompt and then emptied.
     */
    private StringBuffer exitDetails;

    /**
     * These two flags are persisted as bits 1 and 2 of the status record.
     */
    private boolean hasUpdate, reauthRequired;
    /**
     * Each asked flag is set before its prompt is shown, so advanceState offers that prompt once;
     * resetAuth and an error message clear them so the startup sequence runs again.
     */
    private boolean checkupDone, checkupAsked, catalogUpdateNeeded, catalogUpdateAsked, programUpdateAsked;
    /**
     * fatalError leaves the server message prompt with only an Exit command.
     */
    private boolean eulaPending, serverError, fatalError;

    /**
     * Maps any state, task, prompt or screen code to a name for log output.
     */
    private static String stateName(int code) {
        switch (code) {
            case STATE_NULL: return "STATE_NULL";
            case TASK_READ_MUSIC_FILES: return "TASK_READ_MUSIC_FILES";
            case TASK_READ_CATALOG: return "TASK_READ_CATALOG";
            case TASK_ACTIVATE: return "TASK_ACTIVATE";
            case TASK_CHECK_UPDATES: return "TASK_CHECK_UPDATES";
            case TASK_UPDATE_CATALOG: return "TASK_UPDATE_CATALOG";
            case TASK_DOWNLOAD_FULL: return "TASK_DOWNLOAD_FULL";
            case TASK_DOWNLOAD_CLIP: return "TASK_DOWNLOAD_CLIP";
            case TASK_BUY: return "TASK_BUY";
            case TASK_REGISTER: return "TASK_REGISTER";
            case TASK_SEARCH: return "TASK_SEARCH";
            case PROMPT_NO_UPDATES: return "PROMPT_NO_UPDATES";
            case PROMPT_STARTUP: return "PROMPT_STARTUP";
            case PROMPT_READ_MUSIC_FILES: return "PROMPT_READ_MUSIC_FILES";
            case PROMPT_INFO_MESSAGE: return "PROMPT_INFO_MESSAGE";
            case PROMPT_SERVER_MESSAGE: return "PROMPT_SERVER_MESSAGE";
            case PROMPT_ACTIVATE: return "PROMPT_ACTIVATE";
            case PROMPT_EULA: return "PROMPT_EULA";
            case PROMPT_CHECK_UPDATES: return "PROMPT_CHECK_UPDATES";
            case PROMPT_UPDATE_CATALOG: return "PROMPT_UPDATE_CATALOG";
            case PROMPT_UPDATE_PROGRAM: return "PROMPT_UPDATE_PROGRAM";
            case PROMPT_EXIT: return "PROMPT_EXIT";
            case SHOW_CATALOG: return "SHOW_CATALOG";
            case SHOW_SHOP_SCREEN: return "SHOW_SHOP_SCREEN";
            case SHOW_PLAY_SCREEN: return "SHOW_PLAY_SCREEN";
            case SHOW_BUY_SCREEN: return "SHOW_BUY_SCREEN";
            case SHOW_REGISTER_SCREEN: return "SHOW_REGISTER_SCREEN";
            case SHOW_PROMPT_SCREEN: return "SHOW_PROMPT_SCREEN";
            case SHOW_SPLASH: return "SHOW_SPLASH";
            case SHOW_SEARCH_RESULTS: return "SHOW_SEARCH_RESULTS";
        }
        // Codes without a name, such as -1 from an empty screen stack, are logged as their decimal
        // value.
        return "" + code;
    }

    /**
     * Names event codes for log output, falling back to the decimal value.
     */
    private static String eventName(int code) {
        switch (code) {
            case EVENT_READ_LICENSE: return "EVENT_READ_LICENSE";
            case EVENT_CONFIRM: return "EVENT_CONFIRM";
            case EVENT_DISMISS: return "EVENT_DISMISS";
            case EVENT_EXIT: return "EVENT_EXIT";
            case EVENT_REGISTER_UI: return "EVENT_REGISTER_UI";
            case EVENT_GENRE_SELECTED: return "EVENT_GENRE_SELECTED";
            case EVENT_ITEM_SELECTED: return "EVENT_ITEM_SELECTED";
            case EVENT_PLAY: return "EVENT_PLAY";
            case EVENT_BUY: return "EVENT_BUY";
            case EVENT_PREVIEW: return "EVENT_PREVIEW";
            case EVENT_DOWNLOAD: return "EVENT_DOWNLOAD";
            case EVENT_REGISTER_CODE: return"EVENT_REGISTER_CODE";
        }
        return "" + code;
    }

    /**
     * Loads the locale's strings before building the prompt and progress screens and before
     * reading the startup text, since both need them.
     */
    public ShopController(MidletContext host) throws java.io.IOException {
        instance = this;
        this.host = host;
        this.taskListener = new ClientListener(host, this);

        clientVersion = host.getVersion();
        platform = host.getPlatform();
        locale = host.getLocale();
        Strings.load(locale);

        protocolVersion = 2;

        promptScreen = new PromptScreen(this);
        waitScreen = new ProgressScreen(this);
        cancelScreen = new ProgressScreen(this);

        startupText = Strings.get("STARTUP_TEXT");
        // A startup text of three characters or fewer counts as absent, so a four-character text
        // is shown and a three-character one is dropped.
        if (startupText != null && startupText.length() <= "???".length()) startupText = null;
    }

    /**
     * Reads the configuration properties with defaults; for a host value H, the GPRS URI becomes H
     * + "/gprs", the premium path defaults to that URI and the SMS auth URI defaults to H +
     * "/sms?sms=".
     */
    private void loadConfig() {
        agentName = host.getProperty("Cymeza-Agent", "?");

        String h = host.getProperty("Cymeza-Host", null);
        // Without a host property hostGprsUri stays null, which start treats as a fatal
        // configuration error.
        if (h != null) hostGprsUri = h + "/gprs";
        else hostGprsUri = null;

        premiumPath = host.getProperty("Cymeza-PremiumPath", hostGprsUri);

        String defaultAuthSmsUri = h + "/sms" + "?sms=";

        authSmsUri = host.getProperty("Cymeza-AuthSmsUri", defaultAuthSmsUri);

        licenseKey = host.getProperty("Cymeza-License", null);
        carrier = host.getProperty("Cymeza-Carrier", null);
    }

    /**
     * Loads stored properties into the host's property map before loadConfig reads configuration,
     * then builds the screens, checks configuration and queues the first catalog read.
     */
    public final void start() throws java.io.IOException {
        loadProperties(host.properties);
        loadConfig();

        manager = UiEngine.getInstance();

        catalogScreen = new MainScreen(this);
        shopScreen = new ShopScreen(this);
        trackSelection = new SelectionState();
        buyScreen = new BuyScreen(this);
        // The buy and play screens get the same selection object, so an item chosen in one is what
        // the others act on.
        buyScreen.track = trackSelection;
        playScreen = new PlayScreen(this);
        playScreen.track = trackSelection;
        registerScreen = new RegisterScreen(this);

        // The UI engine becomes the display before any prompt, so the configuration error below is
        // visible.
        host.getDisplay().setCurrent(manager);

        // With no host configured, only a fatal message with Exit is shown; the task queue is
        // never started and state stays STATE_NULL.
        if (hostGprsUri == null) {
            serverMessage = "Error: improper client configuration";
            fatalError = true;
            showPrompt(PROMPT_SERVER_MESSAGE);
            return;
        }

        state = defaultState = SHOW_SPLASH;

        // A null session means none is stored, which later sends advanceState to the EULA or
        // activation prompt.
        session = ServiceTask.loadSession(host, hostGprsUri, premiumPath);

        if (session == null) {
            String t = Strings.get("EULA_PROMPT");
            // The EULA is only required when there is no session and its prompt text is longer
            // than three characters.
            if (t != null && t.length() > "???".length()) eulaPending = true;
        }

        // Status bit 1 restores hasUpdate and bit 2 reauthRequired; for example a stored status of
        // 3 sets both, and the session is cleared at once.
        int status = loadStatus();
        hasUpdate = (status & 1) != 0;
        reauthRequired = (status & 2) != 0;
        if (reauthRequired) resetAuth();

        loadRights(rights);
        registrationString = loadRegistration();

        // The queue starts only after all stored state is loaded, so the first task sees a
        // complete controller.
        taskQueue.start();

        // State is set to the task code before enqueueing, so onComplete or onError know which
        // task ended; a failed catalog read just advances.
        state = TASK_READ_CATALOG;
        System.out.println("state "+stateName(state));
        enqueueTask(new ReadCatalogTask(host, 1, taskListener));
    }

    public final void pause() {
        taskQueue.pause();
    }

    public final void resume() {
        taskQueue.resume();
    }

    /**
     * Stops the task queue before persisting rights and status; exitApp calls this before
     * quitting.
     */
    public final void saveState() {
        taskQueue.stop();
        saveRights(rights);
        saveStatus(hasUpdate, reauthRequired);
    }

    public final ServiceTask createSessionTask(TaskListener listener) {
        return new ServiceTask(host, session, listener);
    }

    /**
     * Each song gets its own file name, for example id 42 gives "song42.3gp".
     */
    public final AsyncTask createSongTask(long id, String url, TaskListener listener) {
        return new DownloadTask(host, "song"+id+".3gp", url, listener);
    }

    /**
     * Only the latest enqueued task is remembered, so a cancel always targets the most recent one.
     */
    public final void enqueueTask(AsyncTask task) {
        taskQueue.enqueue(task);
        activeTask = task;
    }

    /**
     * Checks conditions in a fixed order and shows only the first one that applies, then returns;
     * confirming that prompt or finishing its task calls this again for the next step. With no
     * session and EULA text, a first run goes EULA, activation, startup text, catalog download,
     * update check, then the catalog screen.
     */
    private void advanceState() {
        System.out.println("stateMachine");
        // A pending server message blocks everything else until it is confirmed.
        if (serverError) {
            showPrompt(PROMPT_SERVER_MESSAGE);
            return;
        }
        if (session == null) {
            if (eulaPending) showEula(PROMPT_EULA);
            else showPrompt(PROMPT_ACTIVATE);
            return;
        }
        if (startupText != null) {
            showPrompt(PROMPT_STARTUP);
            // Cleared after showing so the startup text appears once per run.
            startupText = null;
            return;
        }
        // Without a menu the full catalog must be downloaded before any update checks.
        if (catalogState == null || catalogState.menu == null) {
            startWaitTask(TASK_UPDATE_CATALOG);
            return;
        }
        // catalogState has a valid menu

        if (!checkupDone && !checkupAsked) {
            checkupAsked = true;
            showPrompt(PROMPT_CHECK_UPDATES);
            return;
        }
        // A newer program URL from the checkup is offered once; accepting it opens the URL and
        // exits.
        if (newProgramUrl != null && !programUpdateAsked) {

            programUpdateAsked = true;
            showPrompt(PROMPT_UPDATE_PROGRAM);
            return;
        }
        // Set when the checkup reported a newer catalog.
        if (catalogUpdateNeeded && !catalogUpdateAsked) {
            catalogUpdateAsked = true;
            showPrompt(PROMPT_UPDATE_CATALOG);
            return;
        }
        // Nothing left to ask, so the screen on top of the navigation stack is shown.
        showCurrentScreen();
    }

    private void showPrompt(int prompt) {
        showPromptWithRetry(prompt, false, false);
    }

    /**
     * Builds the prompt text and its two commands: failed picks the failure wording and retry,
     * which onError passes as the cancelled flag, picks the retry wording. The state is set to the
     * prompt code so EVENT_CONFIRM can tell what was confirmed.
     */
    private void showPromptWithRetry(int prompt, boolean failed, boolean retry) {
        String promptText;
        Command option1, option2;
        // The question mark image is the default; prompts that only inform set it to null.
        Image image = ImageCache.loadImage("/question_mark.png");

        switch (prompt) {
            case PROMPT_ACTIVATE:
                if (!failed) promptText = Strings.get("ASK_ACTIVATE");
                else promptText = retry ? Strings.get("ASK_RETRY_ACTIVATE") : Strings.get("ASK_FAILED_ACTIVATE");
                option1 = Commands.yesCommand;
                option2 = Commands.exitCommand;
                break;
            case PROMPT_STARTUP:
                promptText = startupText;
                option1 = Commands.okCommand;
                option2 = Commands.exitCommand;
                image = null;
                break;
            case PROMPT_CHECK_UPDATES:
                promptText = !failed ? Strings.get("ASK_CHECKUP")
                    : (retry ? Strings.get("ASK_RETRY_CHECKUP") : Strings.get("ASK_FAILED_CHECKUP"));
                option1 = Commands.yesCommand;
                // While a known update is pending the user can only check or exit; otherwise the
                // check may be declined with No.
                option2 = hasUpdate ? Commands.exitCommand : Commands.noCommand;
                break;
            case PROMPT_UPDATE_CATALOG:
                promptText = !failed ? Strings.get("ASK_CAT")
                    : (retry ? Strings.get("ASK_RETRY_CAT") : Strings.get("ASK_FAILED_CAT"));
                option1 = Commands.yesCommand;
                option2 = Commands.exitCommand;
                break;
            case PROMPT_UPDATE_PROGRAM:
                promptText = Strings.get("ASK_NEWPROGRAM")+Strings.get("BROWSER_NOTICE");
                option1 = Commands.yesCommand;
                option2 = Commands.exitCommand;
                break;
            case PROMPT_READ_MUSIC_FILES:
                promptText = Strings.get("FAILED_READ_MUSIC_FILES");
                option1 = Commands.okCommand;
                option2 = null;
                image = null;
                break;
            case PROMPT_SERVER_MESSAGE:
                promptText = serverMessage;
                // A fatal message offers only Exit, so the user cannot go back into the shop.
                if (fatalError) {
                    option1 = null;
                    option2 = Commands.exitCommand;
                } else {
                    option1 = Commands.okCommand;
                    option2 = null;
                }
                image = null;
                break;
            case PROMPT_NO_UPDATES:
                promptText = Strings.get("INF_NOPROGRAM");
                option1 = Commands.okCommand;
                option2 = null;
                image = null;
                break;
            case PROMPT_EXIT:
                promptText = Strings.format("EXIT_CYMEZA", new Object[] {Strings.get("CLIENT_NAME") });
                if (exitDetails != null) {
                    promptText += exitDetails.toString();
                    // Emptied after use so the details appear in one exit prompt only.
                    exitDetails.setLength(0);
                }
                option1 = Commands.yesCommand;
                option2 = Commands.noCommand;
                break;
            default:
                // Only the prompt codes listed above can be shown here.
                throw new IllegalArgumentException(""+prompt);
        }

        state = prompt;
        System.out.println("state "+stateName(state));

        // The prompt is hidden before its content is replaced, since it may still be visible after a
        // confirm has popped its screen code; otherwise its old commands would stay on the keys.
        promptScreen.onHide();
        // The font size is chosen from the text length, so longer texts may get a smaller font.
        promptScreen.setContent(option1, option2, manager.fontForSize(promptText.length()), Theme.promptX, Theme.promptY, Theme.promptWidth, promptText, image);
        showScreen(SHOW_PROMPT_SCREEN);
    }

    /**
     * Shows a message with only a Back command; its dismiss arrives as EVENT_DISMISS, which pops
     * the prompt and advances.
     */
    private void showInfoMessage(String message) {
        state = PROMPT_INFO_MESSAGE;
        promptScreen.setContent(null, Commands.backCommand, manager.fontForSize(message.length()), Theme.promptX, Theme.promptY, Theme.promptWidth, message, null);
        showScreen(SHOW_PROMPT_SCREEN);
    }

    /**
     * A fresh EULA screen is built each time, and the state PROMPT_EULA makes its confirm start
     * activation.
     */
    private void showEula(int prompt) {
        state = prompt;
        eulaScreen = new EulaScreen(this);
        eulaScreen.enter();
    }

    /**
     * Builds the task for the given code, showing the wait screen and queueing it; chained queries
     * on a ServiceTask go out together in one request. The state is set to the task code so the
     * result handlers know which task ended.
     */
    private void startWaitTask(int newState) {
        int info;
        String text;
        AsyncTask task;
        switch (newState) {
            case TASK_ACTIVATE:
                task = new ActivateTask(host, authSmsUri, hostGprsUri, premiumPath, taskListener);
                text = Strings.get("WAIT_ACTIVATE");
                break;
            case TASK_CHECK_UPDATES:
                // Root id 0 is sent when no catalog menu exists yet.
                info = catalogState.menu != null ? catalogState.menu.getRootId() : 0;
                task = new ServiceTask(host, session, taskListener)
                    .midpInfoQuery(clientVersion, platform, locale, agentName, protocolVersion)
                    .catInfoQuery(info).registerQuery().omaRightsQuery();
                text = Strings.get("WAIT_CHECKUP");
                break;
            case TASK_UPDATE_CATALOG:
                task = new ServiceTask(host, session, taskListener)
                    .midpInfoQuery(clientVersion, platform, locale, agentName, protocolVersion)
                    .catQuery(1).registerQuery().omaRightsQuery();
                text = Strings.get("WAIT_CAT");
                break;
            case TASK_DOWNLOAD_FULL:
                // The full download uses the purchase URL stored by a successful purchase.
                task = createSongTask(trackSelection.getItemId(), trackSelection.purchaseUrl, taskListener);
                text = Strings.get("WAIT_DOWNLOAD");
                break;
            case TASK_DOWNLOAD_CLIP:
                task = createSessionTask(taskListener).clipQuery(trackSelection.getItemId())
                    .omaRightsQuery();
                text = Strings.get("WAIT_DOWNLOAD");
                break;
            case TASK_REGISTER:
                task = createSessionTask(taskListener).activateQuery(registerCode)
                    .omaRightsQuery();
                text = Strings.get("WAIT_REGISTERING");
                break;
            case TASK_SEARCH:
                task = createSessionTask(taskListener)
                    .searchQuery(currentState.getFilter(), trackSelection.getItemId())
                    .omaRightsQuery();
                text = Strings.get("WAIT_SEARCHING");
                break;
            case TASK_BUY:
                // Cleared first, so a failed purchase leaves no URL behind for the download step.
                trackSelection.purchaseUrl = null;
                // Catalog info is sent with the purchase so a newer catalog can be reported in the
                // same reply.
                info = currentState.menu != null ? currentState.menu.getRootId() : 0;
                ServiceTask requests = createSessionTask(taskListener).catInfoQuery(info);
                // When the download-disabled property is exactly "true", a PC purchase is
                // requested and the buy screen is popped; otherwise an OMA purchase is requested.
                if ("true".equals(host.getProperty("Cymeza-DownloadDisabled", null))) {
                    // The charged amount is price minus discount, for example a price of 300 and
                    // discount of 50 sends 250.
                    requests.buyPcQuery(trackSelection.getItemId(), trackSelection.getItemPrice() - trackSelection.getItemDiscount());
                    popScreen();
                } else
                    requests.buyOmaQuery(trackSelection.getItemId(), trackSelection.getItemPrice() - trackSelection.getItemDiscount(), "TME".equals(carrier));
                requests.omaRightsQuery();
                task = requests;
                text = Strings.get("WAIT_PURCHASE");
                break;
            case TASK_READ_MUSIC_FILES:
                task = new ReadMusicTask(host, taskListener);
                text = Strings.get("WAIT_MUSIC_FILES");
                break;
            default:
                throw new IllegalArgumentException(""+newState);
        }
        state = newState;
        System.out.println("state "+stateName(state));
        // The wait screen keeps a Cancel command; choosing it arrives as EVENT_DISMISS with that
        // command.
        waitScreen.configure(manager.fontForSize(text.length()), Theme.waitX, Theme.waitY, Theme.waitWidth, text, Commands.cancelCommand, true);
        waitScreen.show();
        enqueueTask(task);
    }

    /**
     * Handles events from screens; params carries the command, an index or a code depending on the
     * event.
     */
    public final void onAction(int event, Object params) {
        System.out.println("event "+eventName(event));
        switch (event) {
            case EVENT_CONFIRM:
                // Pops the prompt's screen code before acting, so a task or new screen is pushed
                // from the screen beneath the prompt.
                popScreen();
                switch (state) {
                    case PROMPT_ACTIVATE:
                        startWaitTask(TASK_ACTIVATE);
                        break;
                    case PROMPT_UPDATE_CATALOG:
                        startWaitTask(TASK_UPDATE_CATALOG);
                        break;
                    case PROMPT_CHECK_UPDATES:
                        startWaitTask(TASK_CHECK_UPDATES);
                        break;
                    case PROMPT_EULA:
                        eulaPending = false;
                        startWaitTask(TASK_ACTIVATE);
                        break;
                    case PROMPT_EXIT:
                        exitApp();
                        break;
                    // Clears the server error and falls through so the next step is chosen as for
                    // the plain prompts below.
                    case PROMPT_SERVER_MESSAGE:
                        serverMessage = null;
                        serverError = false;
                    case PROMPT_STARTUP:
                    case PROMPT_NO_UPDATES:
                    case PROMPT_INFO_MESSAGE:
                        advanceState();
                        break;
                    case PROMPT_UPDATE_PROGRAM:
                        // Opens the new program's URL and exits whatever the host returns.
                        launchUrl(newProgramUrl);
                        break;
                    // A confirm in any other state is a programming error.
                    default: throw new IllegalStateException(stateName(state));
                }
                break;
            case EVENT_DISMISS:
                // Only a Cancel on the wait screen while a task is active cancels; the screen is
                // not popped, and the task later reports through onError with its cancelled flag
                // set.
                if (activeTask != null && params == Commands.cancelCommand) {
                    activeTask.cancel();
                    activeTask = null;
                    cancelScreen.configure(manager.largeFont, Theme.waitX, Theme.waitY, Theme.waitWidth, Strings.get("CANCELLING"), null, true);
                    cancelScreen.show();
                    return;
                }
                popScreen();
                // Leaving search results discards them and switches back to the main catalog.
                if (state == SHOW_SEARCH_RESULTS) {
                    searchResultsScreen.reset();
                    searchState = null;
                    currentState = catalogState;
                }
                advanceState();
                break;
            case EVENT_EXIT:
                popScreen();
                showPrompt(PROMPT_EXIT);
                break;
            case EVENT_REGISTER_UI:
                showScreen(SHOW_REGISTER_SCREEN);
                break;
            case EVENT_GENRE_SELECTED:
                // A new genre clears any previously chosen item; params is an Integer index into
                // the current catalog.
                trackSelection.setItem(null);
                shopScreen.start(currentState, trackSelection, currentState.getItem(((Integer)params).intValue()).name);
                showScreen(SHOW_SHOP_SCREEN);
                break;
            case EVENT_REGISTER_CODE:
                // The code lives in a field only while the task is built, then is cleared.
                registerCode = (String)params;
                startWaitTask(TASK_REGISTER);
                registerCode = null;
                break;
            case EVENT_ITEM_SELECTED:
                System.out.println("Current Filter string: " + currentState.getFilter());
                long id = trackSelection.getItemId();
                // items in this id range start a search instead of opening the buy screen
                if (id >= 0xfc000020L && id <= 0xfcffffffL) {
                    startWaitTask(TASK_SEARCH);
                    break;
                }
                showScreen(SHOW_BUY_SCREEN);
                break;
            case EVENT_READ_LICENSE:
                // If the host handles the license request it exits; otherwise the EULA screen is
                // shown again.
                openLicenseUrl();
                eulaScreen.enter();
                break;
            case EVENT_PREVIEW:
                // Clip data is downloaded only when the selection has none yet.
                if (trackSelection.data == null) {
                    startWaitTask(TASK_DOWNLOAD_CLIP);
                    break;
                }
                showScreen(SHOW_PLAY_SCREEN);
                break;
            case EVENT_BUY:
                startWaitTask(TASK_BUY);
                break;
            case EVENT_DOWNLOAD:
                showScreen(SHOW_BUY_SCREEN);
                // The buy screen is pushed before the URL opens; if the host handles the request
                // the app exits.
                openUrl(trackSelection.purchaseUrl);
                break;
            default:
                System.out.println("Event not handled: "+event);
        }
    }

    /**
     * The first progress report takes the wait screen out of its active mode; progress is a
     * percentage, so 30 of 120 shows 25.
     */
    public final void onProgress(AsyncTask task, int current, int max) {
        if (waitScreen.isActive()) waitScreen.setActive(false);
        waitScreen.setProgress(current * 100 / max);
    }

    /**
     * Handles a finished task: the results are applied first, then either the no-updates prompt or
     * advanceState picks what to show next.
     */
    public final void onComplete(AsyncTask task, Object result) {
        System.out.println("Completed " + task);

        // The task code is captured before state is reset, since the checks at the end need it.
        int completed = state;
        waitScreen.setProgress(-1);
        state = defaultState;
        activeTask = null;

        // Activation tasks produce a session and catalog reads produce a menu; service tasks
        // produce a linked list of messages.
        if (result instanceof SecureSession) {
            storeSession((SecureSession)result);
        } else if (result instanceof MenuCatalog) {
            setCatalogResult((MenuCatalog)result);
        } else if (task instanceof ServiceTask) {
            // Messages are applied in order, so a later message can override fields set by an
            // earlier one.
            for (Message m = (Message)result; m != null; m = m.next) {
                System.out.println(m);
                final String type = m.type;
                final Hashtable params = m.params;
                if ("cat".equals(type)) {
                    Object payload = m.payload;
                    if (payload instanceof MenuCatalog) {
                        setCatalogResult((MenuCatalog)payload);
                        // A full catalog clears the pending update flag.
                        hasUpdate = false;
                    }
                } else if ("newcat".equals(type)) {
                    catalogUpdateNeeded = true;
                    hasUpdate = true;
                } else if ("nocat".equals(type)) {
                } else if ("errcat".equals(type)) {
                    // Only the first catalog error message is kept, and it is fatal.
                    if (!serverError) {
                        serverMessage = (String)params.get("message");
                        if (serverMessage != null) {
                            serverError = true;
                            fatalError = true;
                        }
                    }
                } else if ("errcatinfo".equals(type)) {
                } else if ("newprogram".equals(type)) {
                    // Any program reply, including an error one, marks the checkup as done.
                    checkupDone = true;
                    newProgramUrl = (String)m.params.get("url");
                    hasUpdate = true;
                } else if ("noprogram".equals(type)) {
                    checkupDone = true;
                    newProgramUrl = null;
                } else if ("errmidpinfo".equals(type)) {
                    checkupDone = true;
                } else if ("search".equals(type)) {
                    Object payload = m.payload;
                    if (payload instanceof MenuCatalog) {
                        MenuCatalog resultsCat = (MenuCatalog)payload;
                        setSearchResult(resultsCat);
                        // The results screen is created once and reused for later searches.
                        if (searchResultsScreen==null) searchResultsScreen = new ShopScreen(this);
                        searchResultsScreen.startWith(currentState, trackSelection, Strings.get("SEARCH_RESULTS"), false);
                        System.out.println("ITEM SELECTED id: " +trackSelection.getItemId());
                        showScreen(SHOW_SEARCH_RESULTS);
                    }
                } else if ("errsearch".equals(type)) {
                    trackSelection.purchaseUrl = null;
                    showInfoMessage(Strings.get("FAILED_SEARCH"));
                } else if ("regstr".equals(type)) {
                    handleRegistrationMessage(m);
                } else if ("errregstr".equals(type)) {
                } else if ("act".equals(type)) {
                } else if ("omabuy".equals(type)) {
                    // A successful OMA purchase stores its URL as a right, then opens it or, when
                    // downloads are disabled, only confirms the purchase.
                    trackSelection.purchaseUrl = (String)params.get("url");
                    putRight(trackSelection.getItemId(), trackSelection.purchaseUrl);
                    boolean dld = false;
                    if ("true".equals(host.getProperty("Cymeza-DownloadDisabled", null))) {
                        dld = true;
                    }
                    if (!dld) {
                        openUrl(trackSelection.purchaseUrl);
                    } else {
                        showInfoMessage(Strings.format("BUY_COMPLETE_TEXT", new Object[] {trackSelection.getItemName()}));
                    }
                } else if ("pcbuy".equals(type)) {
                    // PC purchases record the marker "pconly" in place of a URL.
                    trackSelection.purchaseUrl = "pconly";
                    putRight(trackSelection.getItemId(), "pconly");
                } else if ("noomabuy".equals(type)) {
                    trackSelection.purchaseUrl = null;
                    showInfoMessage(Strings.get("FAILED_PURCHASE"));
                } else if ("pcnobuy".equals(type)) {
                    trackSelection.purchaseUrl = null;
                    showInfoMessage(Strings.get("FAILED_PURCHASE"));
                } else if ("erromabuy".equals(type)) {
                    trackSelection.purchaseUrl = null;
                    showInfoMessage(Strings.get("FAILED_PURCHASE"));
                } else if ("errpcbuy".equals(type)) {
                    trackSelection.purchaseUrl = null;
                    showInfoMessage(Strings.get("FAILED_PURCHASE"));
                } else if ("omarights".equals(type)) {
                    // The right value may be a single entry or a vector of entries; the rights are
                    // saved at once.
                    addRights(params.get("right"));
                } else if ("erromarights".equals(type)) {
                    System.out.println("Received erromarights");
                } else if ("clip".equals(type)) {
                    // The clip bytes are cached in the selection, so a later preview plays without
                    // downloading again.
                    trackSelection.data = (byte[])m.payload;
                    showScreen(SHOW_PLAY_SCREEN);
                } else if ("errclip".equals(type)) {
                    // A clip error is shown at the next advance but is not fatal.
                    if (!serverError) {
                        serverMessage = (String)params.get("message");
                        if (serverMessage != null)
                            serverError = true;
                    }
                } else if ("act".equals(type)) {
                } else if ("erract".equals(type)) {
                    showInfoMessage(Strings.get("FAILED_REGISTERING"));
                } else if ("messages".equals(type)) {
                    // A user message is non-fatal; without one, a disabled message is shown as
                    // fatal.
                    serverMessage = (String)params.get("usermessage");
                    if (serverMessage != null)
                        serverError = true;
                    else {
                        serverMessage = (String)params.get("disabled");
                        if (serverMessage != null) {
                            serverError = true;
                            fatalError = true;
                        }
                    }
                } else if ("newdevicekey".equals(type)) {
                } else if ("doreauthenticate".equals(type)) {
                    // The session is cleared, so the following advanceState goes back to
                    // activation.
                    resetAuth();
                } else if ("error".equals(type)) {
                    // The EULA is no longer required and all startup prompts will be asked again.
                    eulaPending = false;
                    checkupDone = checkupAsked = catalogUpdateAsked = programUpdateAsked = false;
                } else if ("properties".equals(type)) {
                    applyPropertyOverrides(m);
                }
            }
            // The server message is URL-decoded once after all messages are applied; on a decode
            // error the raw text is kept.
            if (serverMessage != null) {
                try {
                    serverMessage = UrlCodec.decode(serverMessage);
                } catch (UnsupportedEncodingException e) {
                    System.out.println("Failed decode of serverMessage");
                    System.out.println(e);
                }
            }
        } else if( task instanceof DownloadTask) {
            // A finished song download goes straight to the play screen.
            showScreen(SHOW_PLAY_SCREEN);
        }

        // Only a checkup that found neither a new catalog nor a new program reports that no
        // updates exist.
        if (completed == TASK_CHECK_UPDATES && checkupDone && !catalogUpdateNeeded && newProgramUrl == null) {
            showPrompt(PROMPT_NO_UPDATES); return;
        }

        advanceState();
    }

    /**
     * Handles a failed or cancelled task: an ErrorIOException forces reactivation; otherwise the
     * outcome depends on which task was running.
     */
    public final void onError(AsyncTask task, Throwable t) {
        System.out.println("Failed " + task);
        System.out.println(t);
        System.out.println("taskFailed thread: " + Thread.currentThread());

        // Read before anything else, since a cancelled task ends here too and must not be reported
        // as a failure.
        boolean cancelled = task.cancelled;
        int completed = state;
        waitScreen.setProgress(-1);
        state = defaultState;
        activeTask = null;

        // This exception type clears the session and asks to activate again, whatever task was
        // running.
        if (t instanceof ErrorIOException) {
            resetAuth();
            showPrompt(PROMPT_ACTIVATE);
            return;
        }

        switch (completed) {
            case TASK_DOWNLOAD_FULL:
            case TASK_DOWNLOAD_CLIP:
            case TASK_REGISTER:
            case TASK_SEARCH:
            case TASK_BUY:
                // A cancelled user action simply returns to the current step without an error
                // message.
                if (cancelled) { advanceState(); return; }
                if (completed == TASK_BUY) showInfoMessage(Strings.get("FAILED_PURCHASE"));
                else showInfoMessage(Strings.get("FAILED_COMMUNICATION"));
                break;
            case TASK_READ_CATALOG:
                // A missing or unreadable stored catalog is not an error; advanceState downloads
                // one.
                advanceState();
                break;
            case TASK_ACTIVATE:
                // Startup tasks re-ask their prompt with failure wording, or retry wording when
                // the user cancelled.
                showPromptWithRetry(PROMPT_ACTIVATE, true, cancelled);
                break;
            case TASK_CHECK_UPDATES:
                showPromptWithRetry(PROMPT_CHECK_UPDATES, true, cancelled);
                break;
            case TASK_UPDATE_CATALOG:
                showPromptWithRetry(PROMPT_UPDATE_CATALOG, true, cancelled);
                break;
            case TASK_READ_MUSIC_FILES:
                showPromptWithRetry(PROMPT_READ_MUSIC_FILES, true, cancelled);
                break;
            // Any other task code here is a programming error.
            default:throw new IllegalStateException(stateName(completed));
        }
    }

    /**
     * The session is used in memory even when saving it fails; the failure is only printed.
     */
    private void storeSession(SecureSession session) {
        this.session = session;
        reauthRequired = false;
        try {
            ServiceTask.saveSession(host, session);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void clearSession() {
        ServiceTask.clearSession(host);
        session = null;
    }

    /**
     * If the flag was already set, it is persisted now; then the session is cleared and every
     * startup flag reset, so activation and the whole startup sequence run again.
     */
    public final void resetAuth() {
        if (reauthRequired) saveStatus(hasUpdate, true);
        clearSession();
        reauthRequired = true;
        checkupDone = checkupAsked = catalogUpdateAsked = programUpdateAsked = false;
    }

    private void setCatalogResult(MenuCatalog result) {
        catalogState.menu = result;
        currentState = catalogState;
    }

    private void setSearchResult(MenuCatalog result) {
        if (searchState == null) searchState = new Catalog();
        searchState.menu = result;
        currentState = searchState;
    }

    /**
     * Pushes the current screen code only when switching to a different screen, so showing the
     * same screen again does not grow the stack.
     */
    private void showScreen(int newScreen) {
        if (newScreen != screen) {
            System.out.println("showScreen: replacing screen " + stateName(screen) + " [depth: " + screenStack.size() + "]");
            screenStack.push(new Integer(screen));
            screen = newScreen;
        }
        showCurrentScreen();
    }

    /**
     * An empty stack gives -1, which showCurrentScreen treats as the catalog.
     */
    private void popScreen() {
        System.out.println("popScreen - popping off:" + stateName(screen) + " [depth: " + screenStack.size() + "]");
        screen = (screenStack.empty()) ? -1 : ((Integer)screenStack.pop()).intValue();
    }

    /**
     * Sets state to the screen code for each screen except the prompt, whose state stays the
     * prompt code so its confirm can be mapped.
     */
    private void showCurrentScreen() {
        System.out.println("showing current screen: "+stateName(screen));
        switch (screen) {
            case SHOW_SHOP_SCREEN:
                System.out.println("showCurrentScreen - SHOP");
                state = screen;
                shopScreen.show();
                break;
            case SHOW_PROMPT_SCREEN:
                System.out.println("showCurrentScreen - PROMPT");
                promptScreen.show();
                break;
            case SHOW_PLAY_SCREEN:
                System.out.println("showCurrentScreen - PLAY");
                state = screen;
                playScreen.show();
                break;
            case SHOW_BUY_SCREEN:
                System.out.println("showCurrentScreen - BUY");
                state = screen;
                buyScreen.prepare();
                break;
            case SHOW_REGISTER_SCREEN:
                System.out.println("showCurrentScreen - REGISTER");
                state = screen;
                registerScreen.show();
                break;
            case SHOW_SEARCH_RESULTS:
                System.out.println("showCurrentScreen - SEARCH RESULTS");
                state = screen;
                searchResultsScreen.show();
                break;
            // STATE_NULL, SHOW_SPLASH, -1 and any other code all show the catalog for the current
            // catalog state.
            case SHOW_CATALOG:
            default:
                System.out.println("showCurrentScreen - default");
                state = SHOW_CATALOG;
                catalogScreen.onShow(currentState);
                catalogScreen.show();
                break;
        }
    }

    /**
     * Exits only when the host reports that it handled the request.
     */
    public final void openUrl(String url) {
        if (host.handleRequest(url)) exitApp();
    }

    private void launchUrl(String url) {
        host.handleRequest(url);
        exitApp();
    }

    /**
     * The license property value is passed as the request; the app exits when the host handles it.
     */
    public final void openLicenseUrl() {
        if (host.handleRequest(licenseKey)) exitApp();
    }

    public final void exitApp() {
        saveState();
        host.quit();
    }

    /**
     * Decodes the registration string and persists it only when it differs from the current one;
     * if decoding fails the raw value is compared and stored.
     */
    public final void handleRegistrationMessage(Message m) {
        final Hashtable params = m.params;
        String registryStr = (String)params.get("regstr");
        if (registryStr != null) {
            try {
                registryStr = UrlCodec.decode(registryStr);
            } catch (UnsupportedEncodingException e) {
                System.out.println("Failed decode of registration string");
                System.out.println(e);
            }
            if (!registryStr.equals(registrationString)) {
                registrationString = registryStr;
                saveRegistration(registrationString);
            }
        }
    }

    /**
     * Applies each key from the message: the value "null" removes the property, any other value
     * replaces it. After each key the map is saved and configuration reloaded, and the session is
     * loaded again when the host URI or premium path field refers to a different string.
     */
    public final void applyPropertyOverrides(Message m) {
        System.out.println("Received properties override");
        final Hashtable params = m.params;
        final Hashtable props = host.properties;
        for (Enumeration iter = params.keys();iter.hasMoreElements();) {
            final String key = (String)iter.nextElement();
            String value = (String)params.get(key);
            try {
                value = UrlCodec.decode(value);
            } catch (UnsupportedEncodingException e) {
                System.out.println("Failed decode property value");
                System.out.println(e);
            }
            System.out.println("override prop: "+key+":"+value);
            if ("null".equals(value)) {
                props.remove(key);
            } else {
                props.put(key, value);
            }
            saveProperties(props);
            String oldHostGprsUri = hostGprsUri;
            String oldPremiumPath = premiumPath;
            loadConfig();
            if (hostGprsUri != oldHostGprsUri || premiumPath != oldPremiumPath) {
                try {
                    session = ServiceTask.loadSession(host, hostGprsUri, premiumPath);
                } catch (IOException e) {
                    System.out.println("Failed re-init sc");
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Writes the rights map under the "owned" record with its own header value; a write failure is
     * only printed.
     */
    private void saveRights(Hashtable data) {
        try {
            host.write("owned", serializeMap(data, 0x6f776e00));
        } catch (IOException e) {
            System.out.println("Failed store rights");
            System.out.println(e);
        }
    }

    /**
     * Merges stored rights into the given map; a wrong header or read failure leaves it unchanged
     * and is only printed.
     */
    private void loadRights(Hashtable data) {
        try {
            deserializeMap(data, host.read("owned"), 0x6f776e00);
        } catch (IOException e) {
            System.out.println("Failed load rights");
            System.out.println(e);
        }
    }

    /**
     * Records a right in memory only; it is persisted by the next addRights or saveState.
     */
    public final void putRight(long id, String url) {
        rights.put(Long.toString(id), url);
    }

    public final void addRights(Object urls) {
        addEntries(rights, urls);
        saveRights(rights);
    }

    /**
     * Looks up by the decimal string of the id, the same key form putRight uses.
     */
    public final String getRight(int id) {
        return (String)rights.get(Integer.toString(id));
    }

    /**
     * Properties use their own header value, so a rights record cannot be read back as properties.
     */
    private void saveProperties(Hashtable props) {
        try {
            host.write("properties", serializeMap(props, 0x70726f00));
        } catch (IOException e) {
            System.out.println("Failed store properties");
            System.out.println(e);
        }
    }

    private void loadProperties(Hashtable props) {
        try {
            deserializeMap(props, host.read("properties"), 0x70726f00);
        } catch (IOException e) {
            System.out.println("Failed load properties");
            System.out.println(e);
        }
    }

    /**
     * Writes the header int, an entry count as a short, then each key and value as modified UTF-8;
     * every key and value must be a String.
     */
    public static final byte[] serializeMap(Hashtable data, int version) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeShort(data.size());
        for (Enumeration iter = data.keys();iter.hasMoreElements();) {
            final String key = (String)iter.nextElement();
            final String value = (String)data.get(key);
            out.writeUTF(key);
            out.writeUTF(value);
        }
        return bytes.toByteArray();
    }

    /**
     * Checks the header before reading anything, then reads the unsigned count and its pairs; each
     * pair is put into the map, replacing an existing value for the same key.
     */
    private static void deserializeMap(Hashtable data, byte[] bytes, int version) throws IOException {
        final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        final DataInputStream in = new DataInputStream(bis);
        int readVersion;
        if ((readVersion = in.readInt()) != version) {
            throw new IOException("Unexpected header:" + readVersion + " instead of: " + version);
        }
        final int size = in.readUnsignedShort();
        for (int i = 0; i < size; ++i) {
            final String key = in.readUTF();
            final String value = in.readUTF();
            System.out.println("Read map item: "+key+":"+value);
            data.put(key, value);
        }
    }

    /**
     * Accepts null, which adds nothing, a single String, or a Vector of Strings, each parsed by
     * putEntry.
     */
    public static final void addEntries(Hashtable data, Object src) {
        if (src == null) {
            return;
        }
        if (src instanceof String) {
            ShopController.putEntry(data, (String)src);
            return;
        }
        final Vector vector = (Vector)src;
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            ShopController.putEntry(data, (String)vector.elementAt(i));
        }
    }

    // entries are "key value"; a value of "null" removes the key
    private static void putEntry(Hashtable data, String str) {
        // For "12 abc" the key is "12" and the value "abc"; for "12" alone the value is empty; "12
        // null" removes key 12.
        int space;
        String key = (space = str.indexOf(' ')) == -1 ? str : str.substring(0, space);
        String value = (space == -1) ? "" : str.substring(space + 1);
        if ("null".equals(value)) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    /**
     * Stores the string as one modified UTF-8 value under "regstr"; failures are only printed.
     */
    private void saveRegistration(String str) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeUTF(str);
            host.write("regstr", byteStream.toByteArray());
        } catch (IOException e) {
            System.out.println("Failed to store RegisterMessage");
            System.out.println(e);
        }

    }

    /**
     * Returns null when the record is missing or unreadable.
     */
    private String loadRegistration() {
        try {
            byte[] bytes = host.read("regstr");
            final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            final DataInputStream in = new DataInputStream(bis);
            return in.readUTF();
        } catch (IOException e) {
            System.out.println("Failed load RegisterMessage");
            System.out.println(e);
        }
        return null;
    }

    /**
     * Packs the flags into bits, for example hasUpdate false and reauthRequired true gives 2, then
     * writes a header int followed by the status.
     */
    private void saveStatus(boolean hasUpdate, boolean reauthRequired) {
        int status = 0;
        if (hasUpdate) status = 1;
        if (reauthRequired) status |= 2;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(0x73747300);
            dataStream.writeInt(status);
            host.write("status", byteStream.toByteArray());
        } catch (IOException e) {
            System.out.println("Failed to store Client Status");
            System.out.println(e);
        }
    }

    /**
     * A missing or unreadable record gives 0; a record with the wrong header gives 1, which start
     * reads as an update pending.
     */
    private int loadStatus() throws IOException {
        try {
            byte[] bytes = host.read("status");
            final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            final DataInputStream in = new DataInputStream(bis);
            int readVersion;
            if ((readVersion = in.readInt()) != 0x73747300) {
                System.out.println("Unexpected client status header: " + readVersion);
                return 1;
            }
            return in.readInt();
        } catch (IOException e) {
            System.out.println("Failed load Client Status");
            System.out.println(e);
        }
        return 0;
    }

}
