/*
 * Runs a command-line check of the forecast flow against a local stub server. It points YoServer
 * at the stub, builds a Location on its own ThreadController and a ForecastWeather for it, and
 * counts the forecast's onChange dispatches with a semaphore. It loads the nowcasting request and
 * waits for that task, then calls onLocationChange and reload, waiting for one change after each.
 * A runnable posted to the location's controller is then awaited, so anything queued there earlier
 * has run. Only then is the stub stopped and either the load error or the results printed.
 */
package yo.example;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import rs.lib.g.Event;
import rs.lib.g.EventListener;
import rs.lib.p.Task;
import rs.lib.p.TaskEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.stub.WeatherServer;

public final class Example {
    /** Arguments: the server's folder of JSON files, a location id, a time (ISO-8601 UTC). */
    public static void main(String[] args) throws Exception {
        String id = args[1];
        // Instant.parse throws for any text that is not an ISO-8601 instant, so bad input fails
        // here, before the stub server starts.
        long gmt = Instant.parse(args[2]).toEpochMilli();
        WeatherServer server = new WeatherServer(new File(args[0]));
        // Must come before any load starts: WeatherLoadTask reads YoServer.geti(), which is null
        // until setUrl is called.
        YoServer.setUrl(server.getUrl());
        rs.lib.q.ThreadController controller = new rs.lib.q.ThreadController("location");
        Location location = new Location(new LocationManager(), id, new LocationInfo(id, 0), controller);
        ForecastWeather forecast = new ForecastWeather(location);
        // Starts with no permits. Each onChange dispatch releases one and each acquire below waits
        // for one, so the waits pair with dispatches in order.
        final Semaphore changes = new Semaphore(0);
        forecast.onChange.add(new EventListener<Event>() {
            public void onEvent(Event e) {
                changes.release();
            }
        });
        WeatherLoadTask nowcasting = new WeatherLoadTask(forecast.createRequest(id, "nowcasting"));
        nowcasting.start();
        await(nowcasting);
        forecast.onLocationChange();
        changes.acquire();
        await(forecast.reload(false));
        changes.acquire();
        // The change may be the expiry flip in the middle of the read: let the read end.
        controller.post(new Runnable() {
            public void run() {
                changes.release();
            }
        });
        changes.acquire();
        server.stop();
        if (forecast.error != null) {
            System.out.println("load error: " + forecast.error.getMessage());
            return;
        }
        System.out.println(forecast);
        System.out.println("temperature at " + args[2] + ": " + forecast.findTemperatureForGmt(gmt));
        System.out.println("weather at " + args[2] + ": " + forecast.findWeatherForGmt(gmt));
        System.out.println("forecast days: " + forecast.findForecastDayCount());
        System.out.println("expired: " + forecast.isExpired());
        System.out.println("provider: " + forecast.getDataProviderId());
        System.out.println("user page: " + forecast.getUserPageUrl());
    }

    /**
     * Blocks the caller until the task finishes. addFinishCallback calls the watcher at once for a
     * task that has already finished, so a fast task cannot leave this waiting forever.
     */
    private static void await(Task task) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        task.addFinishCallback(new Task.FinishCallback() {
            public void onFinish(TaskEvent event) {
                latch.countDown();
            }
        });
        latch.await();
    }
}
