/*
 * Tests ForecastWeather against models stored straight into the WeatherManager cache and against a
 * local WeatherServer that serves JSON files from a temporary folder. Each test builds model JSON
 * with json(), stores it with put() or serve(), creates a forecast whose change events release a
 * semaphore, starts a load, and waits with until() for a marker provider id before checking
 * points, times and lookups. All times are millisecond offsets from B, so the data always lies
 * around the current hour. The forecasts each test creates are disposed after it.
 */
package yo.lib.model.location.weather;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import rs.lib.g.Event;
import rs.lib.g.EventListener;
import rs.lib.p.Task;
import rs.lib.p.TaskEvent;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.ForecastWeatherModel;
import yo.stub.WeatherServer;

public class ForecastWeatherTest {
    /**
     * M is one minute in milliseconds, so B + 150 * M reads as two and a half hours past the hour.
     */
    private static final long M = 60000L, H = 60 * M, DAY = 24 * H;
    /** The start of the current hour. */
    private static final long B = TimeUtil.hours(TimeUtil.now()) * H;
    /**
     * serve() writes into this folder, and WeatherServer answers from it.
     */
    private static File ourFolder;
    /**
     * Kept so that a test that clears the server URL can restore it for the tests after it.
     */
    private static String ourUrl;
    /**
     * Every created Location gets this controller; sync() posts to it to wait for the work already
     * queued there.
     */
    private final rs.lib.q.ThreadController myController = new rs.lib.q.ThreadController("test");
    private final LocationManager myManager = new LocationManager();
    private final List<ForecastWeather> myForecasts = new ArrayList<ForecastWeather>();
    /**
     * Counts change events that until() has not yet consumed; it starts with no permits.
     */
    private final Semaphore myChanges = new Semaphore(0);

    @BeforeClass
    public static void startServer() throws Exception {
        // One folder serves the whole class, so file names must differ per location id or be
        // overwritten on purpose.
        ourFolder = Files.createTempDirectory("weather").toFile();
        ourUrl = new WeatherServer(ourFolder).getUrl();
        // Set before any forecast exists, so every server load goes to the local server.
        YoServer.setUrl(ourUrl);
    }

    @After
    public void disposeAll() {
        // Only forecasts still in the list are disposed; disposeReleasesEverything removes its
        // forecast first and disposes it itself.
        for (ForecastWeather f : myForecasts) f.dispose();
    }

    /**
     * Gives one point of length step per temperature, starting at start; json("p", B, B, H, 1, 2)
     * gives [B, B+H) at 1 and [B+H, B+2H) at 2, and no temperatures give an empty points array.
     */
    private static JSONObject json(String provider, long update, long start, long step, double... temps) {
        JSONArray points = new JSONArray();
        for (int i = 0; i < temps.length; i++) {
            // Each end is the next start, so a built set has no gaps unless a test edits a point.
            points.put(new JSONObject().put("start", iso(start + i * step)).put("end", iso(start + (i + 1) * step)).put("temperature", temps[i]));
        }
        return new JSONObject().put("providerId", provider).put("updateTime", iso(update)).put("link", new JSONObject().put("url", "http://weather/" + provider)).put("points", points);
    }

    /**
     * Instant.toString gives ISO-8601 UTC text, such as 1970-01-01T00:00:00Z for 0.
     */
    private static String iso(long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    /**
     * Parses the JSON into a model and puts it under location id, request type and provider, with
     * null for the default provider, without going through the server.
     */
    private static void put(String id, String type, String provider, JSONObject json) {
        ForecastWeatherModel model = new ForecastWeatherModel();
        model.readJson(json);
        WeatherManager.geti().getCache().putWeather(new WeatherRequest(id, type, provider), model, null);
    }

    /**
     * The next request for name gets the written file; overwriting it changes the answer, and
     * deleting it gives 404.
     */
    private static void serve(String name, JSONObject json) throws Exception {
        Files.writeString(new File(ourFolder, name + ".json").toPath(), json.toString());
    }

    /** A forecast whose change events release myChanges. */
    private ForecastWeather create(String id) {
        // The id serves as both the location id and the LocationInfo id.
        ForecastWeather f = new ForecastWeather(new Location(myManager, id, new LocationInfo(id, 0), myController));
        f.onChange.add(new EventListener<Event>() {
            public void onEvent(Event e) {
                // One permit per event, so events that arrive between checks let until() loop
                // without waiting.
                myChanges.release();
            }
        });
        myForecasts.add(f);
        return f;
    }

    /** Waits on change events until done holds, then until the read has ended. */
    private void until(Callable<Boolean> done) throws Exception {
        while (!done.call()) assertTrue("no change", myChanges.tryAcquire(5, TimeUnit.SECONDS));
        // Once the condition holds, the queued work may still be running; waiting on the
        // controller lets the asserts see its end state.
        sync(myController);
    }

    /**
     * Each test gives its JSON a distinct provider id, which serves as the marker of which model
     * the forecast has read.
     */
    private void until(final ForecastWeather f, final String providerId) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return providerId.equals(f.getDataProviderId());
            }
        });
    }

    /** Waits for the running load of the id's forecast, if any: it stores before it finishes. */
    private static void awaitLoad(String id) throws Exception {
        WeatherLoadTask task = WeatherManager.geti().findWeatherTask(id, "forecast", null);
        // No running task means the load already ended, so there is nothing to wait for.
        if (task == null) return;
        final Semaphore finished = new Semaphore(0);
        task.addFinishCallback(new Task.FinishCallback() {
            public void onFinish(TaskEvent event) {
                finished.release();
            }
        });
        // Fails the test if the task does not finish within five seconds.
        assertTrue(finished.tryAcquire(5, TimeUnit.SECONDS));
    }

    /** Waits until what is queued on the controller has run. */
    private static void sync(rs.lib.q.ThreadController controller) throws Exception {
        final Semaphore done = new Semaphore(0);
        controller.post(new Runnable() {
            public void run() {
                done.release();
            }
        });
        // Blocks with no timeout until the posted runnable, queued after all earlier posts, has
        // run.
        done.acquire();
    }

    @Test
    public void loadsFromCache() throws Exception {
        // Points cover B to B+3H, while the finish time lies two hours past that, so range end and
        // finish time are separate values.
        put("cached", "forecast", null, json("p", B - H, B, H, 1, 2, 3).put("finish", iso(B + 5 * H)));
        ForecastWeather f = create("cached");
        f.onLocationChange();
        until(f, "p");
        assertEquals(3, f.getForecastPoints().size());
        assertEquals(B, f.getGmtRange().start);
        assertEquals(B + 3 * H, f.getGmtRange().end);
        assertEquals(B - H, f.getUpdateTime());
        assertEquals(B + 5 * H, f.getFinishTime());
        // The user page URL comes from link.url of the JSON.
        assertEquals("http://weather/p", f.getUserPageUrl());
        assertNull(f.error);
    }

    @Test
    public void mergesNowcastingInFront() throws Exception {
        // Hourly points 0 to 5 span B to B+6H; the nowcasting set has six 15-minute points from
        // B+H to B+150M.
        put("merged", "forecast", null, json("p", B, B, H, 0, 1, 2, 3, 4, 5));
        put("merged", "nowcasting", null, json("n", B, B + H, 15 * M, 10, 11, 12, 13, 14, 15));
        ForecastWeather f = create("merged");
        f.onLocationChange();
        until(f, "p");
        List<WeatherPoint> points = f.getForecastPoints();
        // Nowcasting fills indices 0 to 5; the hourly point [B+2H, B+3H) straddles the nowcasting
        // end and follows at index 6, then the three later hourly points: 6 + 1 + 3 = 10.
        assertEquals(10, points.size());
        assertEquals(B + 150 * M, points.get(6).getStart());
        // B+100M falls in the third nowcasting point, [B+90M, B+105M).
        assertEquals(2, f.findForecastPointIndexForGmt(B + 100 * M));
        // The hour grid starts at the first long-term point left after the merge.
        assertEquals(7, f.findForecastPointIndexForGmt(B + 210 * M));

        // A wrong length and a gap each drop the whole nowcasting set.
        JSONObject gap = json("n", B, B + H, 15 * M, 10, 11, 12);
        // Moves the third point one minute later, leaving a gap after the second.
        gap.getJSONArray("points").getJSONObject(2).put("start", iso(B + 91 * M)).put("end", iso(B + 106 * M));
        // The first set has 20-minute steps instead of 15.
        JSONObject[] broken = {json("n", B, B + H, 20 * M, 10, 11), gap};
        for (int i = 0; i < broken.length; i++) {
            put("merged", "nowcasting", null, broken[i]);
            // Each pass uses a new provider id so that until() can tell that the forecast re-read
            // the cache after the put, with no other call made.
            put("merged", "forecast", null, json("q" + i, B, B, H, 0, 1, 2, 3, 4, 5));
            until(f, "q" + i);
            assertEquals(6, f.getForecastPoints().size());
            // With nowcasting dropped, B+100M lies in hourly point 1, [B+H, B+2H).
            assertEquals(1, f.findForecastPointIndexForGmt(B + 100 * M));
        }
        // The straddling point was copied: the cached model keeps its start.
        assertEquals(B + 2 * H, f.getForecastPoints().get(2).getStart());
        // Nowcasting alone: its end is where a next point would start, and none is there.
        put("merged", "nowcasting", null, json("n", B, B + H, 15 * M, 10));
        // A forecast with no points, leaving the single nowcasting point [B+H, B+75M).
        put("merged", "forecast", null, json("e", B, B, H));
        until(f, "e");
        assertNull(f.findForecastPointForGmt(B + 75 * M));
    }

    @Test
    public void findsByTime() throws Exception {
        // Hourly temperatures 1, 2 and 4 give the interpolation something to trace.
        put("lookup", "forecast", null, json("p", B, B, H, 1, 2, 4));
        ForecastWeather f = create("lookup");
        f.onLocationChange();
        until(f, "p");
        List<WeatherPoint> points = f.getForecastPoints();
        assertSame(points.get(1), f.findForecastPointForGmt(B + 90 * M));
        assertSame(points.get(1).getWeather(), f.findWeatherForGmt(B + 90 * M));
        // B+15M is a quarter into point 0, so 1 + (2 - 1) * 0.25 = 1.25.
        assertEquals(1.25f, f.findTemperatureForGmt(B + 15 * M), 1e-4);
        // The last point has no next one to move towards.
        assertEquals(4f, f.findTemperatureForGmt(B + 150 * M), 1e-4);
        // A time before the first start finds no point.
        assertNull(f.findForecastPointForGmt(B - M));
        // B+3H is the end of the last point and finds nothing, so ends are exclusive.
        assertNull(f.findWeatherForGmt(B + 3 * H));
        // A time far before the data gives NaN, not an exception.
        assertTrue(Float.isNaN(f.findTemperatureForGmt(0)));
        // The point that starts exactly at B+2H is included in the range result.
        assertEquals(points.subList(1, 3), f.findForecastPoints(B + H, B + 2 * H));
    }

    @Test
    public void reloadsFromServer() throws Exception {
        final ForecastWeather f = create("served");
        serve("served_forecast", json("s1", B, B, H, 1, 2));
        // Holds what a reload made from inside the onNewTask listener returns.
        final WeatherLoadTask[] again = new WeatherLoadTask[1];
        EventListener listener = new EventListener<Event>() {
            public void onEvent(Event e) {
                again[0] = f.reload(false);
            }
        };
        WeatherManager.geti().onNewTask.add(listener);
        WeatherLoadTask task = f.reload(false);
        WeatherManager.geti().onNewTask.remove(listener);
        // The nested reload gets the task already being announced instead of starting a second
        // one.
        assertSame(task, again[0]);
        until(f, "s1");
        awaitLoad("served");

        // A feed ignores the cached model; a failed load sets the error and keeps the old data.
        serve("served_forecast", json("s2", B, B, H, 1, 2, 3));
        f.reload(true);
        until(f, "s2");
        awaitLoad("served");
        // With the file gone, the server answers 404.
        new File(ourFolder, "served_forecast.json").delete();
        f.reload(true);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return f.error != null;
            }
        });
        // The error message carries the HTTP status.
        assertTrue(f.error.getMessage().contains("404"));
        // The three points of s2 survive the failed load.
        assertEquals(3, f.getForecastPoints().size());
        YoServer.setUrl(null);
        try {
            // With no server URL, reload starts nothing and returns null; the finally block
            // restores the URL for later tests.
            assertNull(f.reload(false));
        } finally {
            YoServer.setUrl(ourUrl);
        }
    }

    @Test
    public void passesOnForecastTasksOfItsLocation() throws Exception {
        // Cached models let the started tasks finish without the server.
        put("tasks", "forecast", null, json("p", B, B, H, 1));
        put("tasks", "nowcasting", null, json("n", B, B, 15 * M, 1));
        put("other", "forecast", null, json("p", B, B, H, 1));
        ForecastWeather f = create("tasks");
        final List<Task> passed = new ArrayList<Task>();
        final Semaphore finished = new Semaphore(0);
        f.onNewTask.add(new EventListener<Event>() {
            public void onEvent(Event e) {
                Task task = ((TaskEvent)e).getTask();
                passed.add(task);
                // Replaces the task's callback field so that only passed-on tasks release the
                // semaphore.
                task.onFinishCallback = new Task.FinishCallback() {
                    public void onFinish(TaskEvent event) {
                        finished.release();
                    }
                };
            }
        });
        new WeatherLoadTask(new WeatherRequest("other", "forecast", null)).start();
        new WeatherLoadTask(new WeatherRequest("tasks", "nowcasting", null)).start();
        new WeatherLoadTask(new WeatherRequest("tasks", "forecast", null)).start();
        assertTrue(finished.tryAcquire(5, TimeUnit.SECONDS));
        // The other location's task and the nowcasting request are not passed on.
        assertEquals(1, passed.size());
    }

    @Test
    public void expiresAfter14Hours() throws Exception {
        // An update time 15 hours ago is past the 14-hour limit.
        put("expiry", "forecast", null, json("old", TimeUtil.now() - 15 * H, B, H, 1));
        final ForecastWeather f = create("expiry");
        f.onLocationChange();
        until(f, "old");
        assertTrue(f.isExpired());
        // Fourteen hours ago plus three seconds, so the forecast expires about three seconds
        // later.
        put("expiry", "forecast", null, json("fresh", TimeUtil.now() - 14 * H + 3000, B, H, 1));
        until(f, "fresh");
        assertFalse(f.isExpired());
        // The timer flips it once the 14 h are over.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return f.isExpired();
            }
        });
        // Drops leftover events so that only the two calls below are counted.
        myChanges.drainPermits();
        f.setExpired(true);
        f.setExpired(false);
        // Already expired, setting true again fires nothing; setting false fires one event.
        assertEquals(1, myChanges.availablePermits());
    }

    @Test
    public void countsForecastDays() throws Exception {
        // Midnight UTC of today.
        long today = TimeUtil.now() / DAY * DAY;
        // Eleven 6-hour points end at 18:00 on the third day, after 15:00, so today, tomorrow and
        // that day count: 3.
        put("days", "forecast", null, json("p", B, today, 6 * H, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        ForecastWeather f = create("days");
        f.onLocationChange();
        until(f, "p");
        assertEquals(3, f.findForecastDayCount());
        // A last day that ends by 15:00 does not count; the finish time beats the range end.
        put("days", "forecast", null, json("q", B, today, 6 * H, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        until(f, "q");
        // Ten points end at 12:00 on the third day, so only two days count.
        assertEquals(2, f.findForecastDayCount());
        put("days", "forecast", null, json("r", B, today, 6 * H, 1).put("finish", iso(today + 3 * DAY + 20 * H)));
        until(f, "r");
        // One point, but a finish at 20:00 three days on makes four days.
        assertEquals(4, f.findForecastDayCount());
        // A forecast that starts over 5 days ahead gives today.
        put("days", "forecast", null, json("s", B, today + 10 * DAY, 6 * H, 1));
        until(f, "s");
        // The expected date is the day of the first point, ten days ahead.
        assertEquals(today + 10 * DAY, f.createTodayDate());
    }

    @Test
    public void debugJsonReplacesCachedData() throws Exception {
        put("dbg", "forecast", null, json("p", B, B, H, 1, 2));
        ForecastWeather f = create("dbg");
        f.onLocationChange();
        until(f, "p");
        assertFalse(f.isDebugJson());
        f.setDebugJson(json("d", B, B, H, 5));
        until(f, "d");
        assertTrue(f.isDebugJson());
        // Only the debug model's single point is left.
        assertEquals(1, f.getForecastPoints().size());
    }

    @Test
    public void autoUpdateLoadsFromServer() throws Exception {
        // The cached model is read first; the served file differs, so its provider id shows a
        // server load.
        put("auto", "forecast", null, json("cached", B, B, H, 1));
        serve("auto_forecast", json("a1", B, B, H, 1, 2));
        ForecastWeather f = create("auto");
        f.onLocationChange();
        until(f, "cached");
        f.setAutoUpdate(true);
        until(f, "a1");
        // Waits for the load to finish before toggling, so a later load is not found still
        // running.
        awaitLoad("auto");
        f.setAutoUpdate(false);
        serve("auto_forecast", json("a2", B, B, H, 1, 2));
        // Switching auto update off and on again starts a new server load.
        f.setAutoUpdate(true);
        until(f, "a2");
    }

    @Test
    public void followsProviderChanges() throws Exception {
        put("prov", "forecast", null, json("p", B, B, H, 1));
        // Cached under provider "mine", which only the forecast's own provider setting selects.
        put("prov", "forecast", "mine", json("mine", B, B, H, 1));
        serve("prov_forecast_global", json("global", B, B, H, 1));
        ForecastWeather f = create("prov");
        f.onLocationChange();
        until(f, "p");
        try {
            WeatherManager.geti().setProviderId("forecast", "global");
            until(f, "global");
        } finally {
            WeatherManager.geti().setProviderId("forecast", null);
            // Resetting the global provider returns the forecast to the default cached model.
            until(f, "p");
        }
        f.setProviderId("mine");
        until(f, "mine");
    }

    @Test
    public void geoLocationUsesBestTransientEntity() throws Exception {
        put("geo-old", "forecast", null, json("old", B - 2 * H, B, H, 1));
        put("geo-new", "forecast", null, json("new", B - H, B, H, 1, 2));
        put("geo-new", "nowcasting", null, json("n", B, B, 15 * M, 1));
        // Three resolved ids in turn; geo-here has no data cached.
        myManager.setGeoResolvedId("geo-old");
        myManager.setGeoResolvedId("geo-new");
        myManager.setGeoResolvedId("geo-here");
        ForecastWeather f = create(LocationManager.GEO_ID);
        f.onLocationChange();
        until(f, "new");
        assertEquals(3, f.getForecastPoints().size());
        // The nowcasting point [B, B+15M) comes first, and the hourly point [B, B+H) follows,
        // trimmed to start at B+15M.
        assertEquals(B + 15 * M, f.getForecastPoints().get(0).getEnd());
    }

    @Test
    public void describesItself() throws Exception {
        put("text", "forecast", null, json("p", TimeUtil.now(), B, H, 1, 2));
        ForecastWeather f = create("text");
        // Before any load there is no first point to describe.
        assertEquals("no", f.toStringFirstPoint());
        f.onLocationChange();
        until(f, "p");
        WeatherPoint first = f.getForecastPoints().get(0);
        assertEquals("provider=p\nexpired=false\nfirst point\n" + first, f.toStringFirstPoint());
        // Each point is listed with its index, two spaces, its shallow text and a blank line.
        assertTrue(f.toString().startsWith("provider=p\nexpired=false\n0  " + first.toStringShallow() + "\n\n1  "));
    }

    @Test
    public void disposeReleasesEverything() throws Exception {
        put("gone", "forecast", null, json("p", B, B, H, 1));
        ForecastWeather f = create("gone");
        f.onLocationChange();
        until(f, "p");
        // Removed so that the @After method does not dispose it a second time.
        myForecasts.remove(f);
        f.dispose();
        assertNull(f.getForecastPoints());
        // Waits for work queued on the main thread before checking the auto updater.
        sync(rs.lib.RsSystem.geti().mainThread);
        assertNull(f.getAutoUpdater());
    }
}
