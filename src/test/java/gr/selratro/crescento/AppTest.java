/*
 * Robolectric base class whose tests drive the app against a shared in-process StubServer.
 * setUpApp resets the server, points Constants at its URLs and resets every static the app keeps,
 * and tearDownApp destroys the image loader. startApp, waitFor and idle all advance time the same
 * way through step() and pass(): they run services the app started, idle the main looper, then
 * sleep real time and move the looper clock by the same amount. This lets both background threads
 * and posted main-thread work make progress. Subclasses call startApp first, then check the app
 * through controller, currentFragment and the recorded starts.
 */
package gr.selratro.crescento;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gr.selratro.crescento.stubserver.StubServer;

/**
 * Base of the app's tests: the stub server in-process, the app's settings pointed at it, and the
 * app started from its launcher the way Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTest {

    /**
     * One server shared by all tests and reset at the start of each one.
     */
    protected StubServer server;
    /** The MainActivity startApp() built; tests may pause/resume/recreate it. */
    protected ActivityController<MainActivity> controller;
    /** Activities the app started before MainActivity (toasts shown during the Loader phase). */
    protected final List<Intent> startedBeforeMain = new ArrayList<>();
    /** How many services the app started and the tests ran, since the test began. */
    protected int servicesRun;

    /**
     * Static, so the platform switch below runs once per loaded copy of this class rather than
     * once per test.
     */
    private static boolean retrofitOnMainThread;

    @Before
    public void setUpApp() {
        if (!retrofitOnMainThread) {
            // On Android, Retrofit hands every Callback to the main thread. It picks its platform by
            // java.vm.name, so it is made to see Android's VM once, before anything builds a Retrofit.
            String vm = System.getProperty("java.vm.name");
            // Set only for the moment the class is loaded.
            System.setProperty("java.vm.name", "Dalvik");
            try {
                // Class.forName with initialize true runs retrofit2.Platform's static initialiser
                // now, while java.vm.name reads Dalvik.
                Class.forName("retrofit2.Platform", true, AppTest.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            } finally {
                // Restored in finally, so the property holds the real VM name again even if
                // loading failed.
                System.setProperty("java.vm.name", vm);
            }
            retrofitOnMainThread = true;
        }
        server = StubServer.shared();
        server.reset();
        // Set before any activity exists, so every request the app builds goes to the stub server.
        Constants.url = server.apiUrl();
        Constants.assetURL = server.assetUrl();
        clearStatics();
    }

    @After
    public void tearDownApp() {
        // The image loader keeps the first application (and its cache directory) otherwise.
        ImageLoader.getInstance().destroy();
    }

    /** The app's static state that would otherwise leak from one test into the next. */
    private void clearStatics() {
        // A static field added to the app needs a reset here, or it keeps its value from the
        // previous test in the same JVM.
        Constants.SYSTEM_LIVE = false;
        Constants.STOREID = 1;
        Constants.customerid = 0;
        Constants.sales_account = false;
        Constants.loyaltySystem = true;
        Constants.loyaltyInfo = null;
        Constants.pref = null;
        Constants.show_takeaway = true;
        Constants.startTime = 0;

        CMBaseActivity.con = null;
        CMBaseActivity.dialogFrag = null;
        CMBaseActivity.firsttime = 2;
        BaseFragment.con = null;

        MainActivity.con = null;
        MainActivity.badge = null;
        MainActivity.menuController = "HorizontalListCategories";
        MainActivity.productsList = 0;
        MainActivity.basketType = 0;
        MainActivity.detailedOrders = new ArrayList<>();
        MainActivity.catalog_frag = null;
        MainActivity.message_frag = null;
        MainActivity.OrderOffers = "";
        MainActivity.OffersActivated.clear();
        MainActivity.minimum_cost = "0.0";
        MainActivity.opened_type = -1;
        MainActivity.select_store_index = -1;
        MainActivity.check = 0;
        MainActivity.choosed = false;
        MainActivity.change = false;
        MainActivity.active_fragment = "";
        // Starts true, as it is before any activity resumes, and Loader.onResume sets it to false.
        MainActivity.paused = true;
        MainActivity.horizontal_active_menu = -1;
        MainActivity.firsttime = 2;
        MainActivity.offers_data = null;
        MainActivity.offer_title = "";
        MainActivity.orders_count = 0;
        MainActivity.special_prices.clear();
        MainActivity.giftMinimum = -1;
        MainActivity.firstorder = false;

        CMApiClient.done = 0;
        CMApiClient.status = -1;
        CMApiClient.storeidfind = -1;
        CMApiClient.finishtask = false;
        CMApiClient.error = 0;
        CMApiClient.task = "";
        CMApiClient2.done = 0;
        CMApiClient2.status = -1;
        // Reset to Constants.apiversion, so a test that changes the API version does not affect
        // the next one.
        CMApiClient2.version = Constants.apiversion;

        AddToCart.tempOrder = null;
        AddToCart.ingredient_list = null;
        AddToCart.selected_keys = null;
        Cart.fragment = null;
    }

    /**
     * Starts the app as Android does from its launcher: the Loader, the services the app starts, the
     * MainActivity the app starts; returns it resumed on its home page.
     */
    protected MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs create, start, postCreate, resume and visible, so Loader.onCreate starts
        // the first download here.
        ActivityController<Loader> loaderController = Robolectric.buildActivity(Loader.class).setup();
        Loader loader = loaderController.get();
        Intent main = null;
        // The limit is 15 s of real time, not of looper time.
        long end = System.currentTimeMillis() + 15000;
        while (main == null) {
            step();
            Intent next;
            // Each round drains the recorded activity starts in order. Starts made before the
            // MainActivity, such as toast activities, go into startedBeforeMain, and the loop
            // stops at the first MainActivity so later starts stay queued.
            while (main == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && MainActivity.class.getName().equals(next.getComponent().getClassName()))
                    main = next;
                else
                    startedBeforeMain.add(next);
            }
            if (main == null) {
                if (System.currentTimeMillis() > end)
                    fail("The Loader started no MainActivity within 15 s; it started " + startedBeforeMain);
                // Sleeps only while the MainActivity has not been started yet, giving the download
                // thread time to work.
                pass(20);
            }
        }
        // Android pauses the launcher, brings the new activity up, then stops (and destroys) the
        // launcher that finished itself.
        loaderController.pause();
        // Built from the recorded intent, so MainActivity receives whatever extras the Loader put
        // into it.
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        loaderController.stop();
        // Destroyed only if the Loader called finish, matching what Android does with a finished
        // launcher.
        if (loader.isFinishing())
            loaderController.destroy();
        // The home page counts as shown once any fragment is in the container, and idle then lets
        // its follow-up work settle.
        waitFor(() -> currentFragment() != null);
        idle();
        return controller.get();
    }

    /** Idles the main looper and lets background threads work until condition holds; fails after 15 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            step();
            // Checked after each step, so a condition that is already true returns after one round
            // with no sleep.
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Condition not met within 15 s");
            pass(20);
        }
    }

    /** Idles the main looper, letting quick background work finish. */
    protected void idle() {
        // At most 100 rounds of about 20 ms, roughly 2 s, and it never fails if the app does not
        // settle.
        for (int round = 0; round < 100; round++) {
            step();
            // At least 9 rounds (0 through 8) run before it may stop, giving worker threads time
            // to post their results. After that it stops once the looper is idle and no service
            // start is pending.
            if (round >= 8 && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null)
                return;
            pass(20);
        }
    }

    /** The fragment shown in R.id.fragment_container of the current MainActivity. */
    protected Fragment currentFragment() {
        // Prefers MainActivity.con, which the app sets itself, and falls back to controller.get().
        // Before either exists the result is null, which waitFor treats as not yet ready.
        MainActivity activity = MainActivity.con instanceof MainActivity ? (MainActivity) MainActivity.con
                : controller != null ? controller.get() : null;
        if (activity == null)
            return null;
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** One round of Android's part: the services the app started, then the main looper's due work. */
    private void step() {
        // Services run first, so work they post to the main thread is handled by the idle that
        // follows.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of real time pass, and the same time on the main looper's clock. */
    private void pass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Sleeping lets other threads run, and idleFor moves the paused looper's clock so posts
        // delayed by up to ms become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Robolectric only records startService: the started services are created here, and an
     * IntentService handles its intent on a worker thread while the main looper keeps running.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until no start is left, so services started while another is being handled run in
        // the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Counted before the service runs, so a service that fails is counted too.
            servicesRun++;
            // Only create() runs. The IntentService path then calls onHandleIntent directly and
            // never calls onStartCommand.
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            if (service.get() instanceof IntentService) {
                final Intent work = intent;
                final Throwable[] failure = new Throwable[1];
                // onHandleIntent is protected, hence the reflection. A failure is stored in the
                // array because the lambda cannot throw it to the test thread.
                Thread worker = new Thread(() -> {
                    try {
                        ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent",
                                ReflectionHelpers.ClassParameter.from(Intent.class, work));
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }, "IntentService[" + type.getSimpleName() + "]");
                worker.start();
                // While the worker runs, the main looper is idled every 10 ms, so a worker waiting
                // for main-thread work does not deadlock.
                while (worker.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    try {
                        worker.join(10);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                // Rethrown on the test thread with the service name, so the test fails instead of
                // the error being lost.
                if (failure[0] != null)
                    throw new AssertionError("The service " + type.getSimpleName() + " failed", failure[0]);
                // Destroyed after its one intent, as an IntentService stops itself once its queue
                // is empty.
                service.destroy();
            } else {
                // Other services get onStartCommand with flags 0 and start id 1 and are left
                // running.
                service.startCommand(0, 1);
            }
        }
    }
}
