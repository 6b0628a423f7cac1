package com.zalrovik.facebookdownloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrovik.facebookdownloader.list.MediaListFragment;
import com.zalrovik.facebookdownloader.model.Media;
import com.zalrovik.facebookdownloader.repo.MediaRepo;
import com.zalrovik.facebookdownloader.service.DownloadIntentService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh process for each test, a web server on 127.0.0.1 that serves
 * bodies, the host's part in running the download service, and reading the list's rows.
 */
public abstract class TestSupport {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Map<String, byte[]> bodies = new HashMap<>();
    protected HttpServer server;

    /**
     * The server answers each path with its body in bodies, and any other path with 404.
     */
    @Before
    public void startProcessAndServer() throws Exception {
        newProcess();
        // Port 0 lets the system choose a free port; base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads bodies on the server's thread, so a test fills it before it sends the
        // share that asks for a path.
        server.createContext("/", exchange -> respond(exchange, bodies.get(exchange.getRequestURI().getPath())));
        server.start();
    }

    @After
    public void stopServer() {
        // Stops without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Robolectric keeps static fields from one test to the next: this drops the app's singletons,
     * the view model factory (it holds the application) and the download queue, as a new process
     * would. The stored data stays.
     */
    public static void newProcess() throws Exception {
        // Each of these holds its single instance in a static field named INSTANCE. The field is
        // found by name, so renaming it breaks every test.
        for (Class<?> type : new Class<?>[]{AppPref.class, AnalyticsEvent.class, MediaRepo.class}) {
            field(type, "INSTANCE").set(null, null);
        }
        field(ViewModelProvider.AndroidViewModelFactory.class, "sInstance").set(null, null);
        ((Queue<?>) field(DownloadIntentService.class, "downloadTasks").get(null)).clear();
        field(DownloadIntentService.class, "cancelledTask").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // A length of -1 sends no body with the 404. For 200 the exact length is sent, and an
        // empty body of length 0 goes out chunked, still empty.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        // close ends the exchange; until then the client keeps waiting for the response.
        exchange.close();
    }

    protected String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A video page whose JSON-LD block is the given JSON.
     */
    public static byte[] page(String jsonLd) {
        return ("<html><head><script type=\"application/ld+json\">" + jsonLd
                + "</script></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    public static Intent share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Without text, the share carries no EXTRA_TEXT at all.
        return text == null ? intent : intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper until done holds, as the answers of other threads come in.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds: each advances the looper clock 20 ms, then sleeps 20 ms of real time
        // for other threads. It gives up after about 4 seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Takes the host's part: the job scheduler runs no jobs here, so this creates the service and
     * hands back its work, to run on any thread.
     */
    public static Runnable downloadWork() throws Exception {
        DownloadIntentService service = Robolectric.setupService(DownloadIntentService.class);
        // onHandleWork is not public, so it is reached by reflection. The intent carries nothing;
        // what to download comes from the service's static queue.
        Method work = DownloadIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        return () -> {
            try {
                work.invoke(service, new Intent());
            } catch (ReflectiveOperationException e) {
                // A failure inside the work arrives wrapped by invoke and fails the test.
                throw new AssertionError(e);
            }
        };
    }

    public static void runDownloads() throws Exception {
        downloadWork().run();
        // Posts that the work made to the main thread run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether the analytics stand-in logged this event with its key-only parameter.
     */
    public static boolean logged(String event, String key) {
        // Matches a line such as "review_event review_attempted=0".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals(event + " " + key + "=0"));
    }

    public static MediaListFragment listFragment(FragmentActivity activity) {
        return (MediaListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
    }

    public static RecyclerView list(Activity activity) {
        // The first child of the list fragment's container is taken to be its RecyclerView.
        return (RecyclerView) ((android.view.ViewGroup) activity.findViewById(R.id.fragment_container_view)).getChildAt(0);
    }

    public static int rowCount(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    public static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // A fixed 480 by 2000 layout creates the row views. Without it,
        // findViewHolderForAdapterPosition finds no holder and this throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static Media video(String id, String name, String url) {
        Media media = new Media(id);
        media.name = name;
        media.url = url;
        // Type 1 is a video. createdAt stays 0 unless the test sets it.
        media.type = 1;
        return media;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
