/*
 * Keeps a location's forecast as one time-ordered list of weather points and answers lookups by
 * GMT time. A change in the weather cache, the provider or the location calls update(), which
 * starts a CacheEntitiesRequestTask on the main thread; that task reads the long-term forecast
 * entity and then the nowcasting entity. Its finish callback runs threadUpdate on the location's
 * thread controller, which resets all derived state, reads the long-term points, puts the
 * 15-minute nowcasting points in front, builds an hourly index and fires onChange. Lookups first
 * compute an index inside the nowcasting range, then use the hour grid. An expiration timer marks
 * the data stale 14 hours after its update time.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.g.Event;
import rs.lib.g.EventListener;
import rs.lib.g.Signal;
import rs.lib.g.TypedEvent;
import rs.lib.p.Task;
import rs.lib.p.TaskEvent;
import rs.lib.p.ThreadSwitchTask;
import rs.lib.Log;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.ForecastWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	/**
	 * One entry per whole hour of the long-term part, each holding the index in myForecastPoints
	 * of the point that covers that hour; null until buildHourGrid runs with long-term data.
	 */
	private List<Long> myHourGrid;
    /**
     * Index of the last nowcasting point in myForecastPoints, or -1 when no nowcasting points were
     * merged; the long-term part starts at this value plus one.
     */
    private int myNowcastingEndIndex;
    public JSONObject myDebugJson;
    private static final String LOG_TAG = "ForecastWeather";
    private Location myLocation;
    private WeatherUpdater myAutoUpdater;
    private boolean myIsAutoUpdate = false;
    public Signal onChange;
    public Signal onNewTask;
    public RsError error;
	private String myUserPageUrl;
	/**
	 * Span of the whole merged list; the nowcasting and long-term ranges below cover only their
	 * own parts and stay null when that part is absent or invalid.
	 */
	private TimeRange myGmtRange;
    private TimeRange myNowcastingGmtRange;
	private String myLastResponseProviderId;
	/**
	 * Update time of the long-term model; 0 means none is known, and updateExpired then arms no
	 * timer.
	 */
	private long myUpdateTime;
    /**
     * Finish time from the long-term model; findForecastDayCount prefers it over the range end
     * when it is non-zero.
     */
    private long myFinishTime;
    private List<WeatherPoint> myForecastPoints;
	public EventListener onLocationInfoReady = new EventListener<Event>() {
        public void onEvent(Event event) {
        }
    };
    private rs.lib.q.ThreadController myThreadController;
    private EventListener onWeatherChange;
    private EventListener onGlobalProviderChange;
    private String myProviderId;
    private WeatherLink myWeatherLink;
    /**
     * 14 hours, that is 50,400 seconds.
     */
    private static final long EXPIRATION_AGE_SEC = 60 * 60 * 14;
    private Timer myExpirationTimer;
    private boolean myIsExpired = false;
    private boolean myIsDisposed;
    /**
     * Only the latest request is kept; mainUpdate cancels the previous one before starting
     * another.
     */
    private CacheEntitiesRequestTask myEntitiesRequestTask;
    /**
     * Scratch value overwritten by every findTemperatureForGmt call.
     */
    private YoNumber myTempYoNumber = new YoNumber();
    private TimeRange myLongtermGmtRange;
    /**
     * Length in minutes of every nowcasting point; fillNowcasting rejects data with any other
     * length, and findFpIndexInNowcasting divides by it.
     */
    private static final int INTERVAL_MINUTE_COUNT = 15;

	public ForecastWeather(final Location location) {
        // Forwards load tasks started anywhere in WeatherManager, but only those for this
        // location's resolved id and the "forecast" request. The check runs on the location's
        // thread controller, and the task is wrapped in a ThreadSwitchTask before it goes out on
        // onNewTask.
        onLoadTaskLaunch = new EventListener<Event>() {
            public void onEvent(Event e) {
                if (myIsDisposed) return;
                final WeatherLoadTask forecastTask = (WeatherLoadTask)((TaskEvent)e).getTask();
                final WeatherRequest request = forecastTask.getRequest();
                final String resolvedId = request.getLocationId();
                final String requestId = request.getRequestId();
                myThreadController.post(new Runnable() {
                    public void run() {
                        if (getResolvedId() == null) return;
                        // Tasks for other locations or for other request types, such as
                        // nowcasting, are dropped here.
                        if (!rs.lib.util.StringUtil.equal(resolvedId, getResolvedId()) || !requestId.equals("forecast")) return;
                        onNewTask.dispatch(new rs.lib.p.RsTaskEvent(new ThreadSwitchTask(forecastTask, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask")));
                    }
                });
            }
        };
		myLocation = location;
		myThreadController = location.getThreadController();
		setForecastPoints(new ArrayList<WeatherPoint>());
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "forecast/" + myLocation.name;
		myWeatherLink = new WeatherLink();
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        onWeatherChange = new EventListener<Event>() {
            public void onEvent(Event e) {
                WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent)e;
                final String locationId = event.locationId;
                final String requestId = event.requestId;
                // Events without both ids cannot be matched to this location and are ignored.
                if (locationId == null || requestId == null) return;

                myThreadController.post(new Runnable() {
                    public void run() {
                        String resolvedId = getResolvedId();
                        // Only a change to this location's forecast entry triggers a re-read from
                        // the cache.
                        if (!locationId.equals(resolvedId) || !requestId.equals("forecast")) return;
                        update();
                    }
                });
            }
        };
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		onGlobalProviderChange = new EventListener<Event>() {
            public void onEvent(Event e) {
                myThreadController.post(new Runnable() {
                    public void run() {
                        // With no location id a request cannot be built, so the provider change is
                        // ignored until the location has one.
                        if (myLocation.getId() == null) return;
                        // The updater gets a fresh request so that it carries the new provider,
                        // then the cache is re-read and a network reload is queued on the main
                        // thread.
                        myAutoUpdater.setRequest(createRequest());
                        update();
                        RsSystem.geti().mainThread.post(new Runnable() {
                            public void run() {
                                reload(false);
                            }
                        });
                        onChange.dispatch(new TypedEvent("change", new Object()));
                    }
                });
            }
        };
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		// One-shot timer; updateExpired sets the real delay before each start.
		myExpirationTimer = new Timer(1000L, 1);
		myExpirationTimer.onTick.add(tickExpired);
		onChange = new Signal();
		onNewTask = new Signal();
	}

    /**
     * Listeners and the timer are removed at once. The updater, location and controller are
     * released on the main thread, after runnables already queued there. update() checks
     * myLocation for null because of this.
     */
    public void dispose() {
        // Checked by the listeners and by the request task callbacks, which may still run after
        // this point.
        myIsDisposed = true;
        if (myEntitiesRequestTask != null) {
            myEntitiesRequestTask.cancel();
            myEntitiesRequestTask = null;
        }
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        myExpirationTimer.onTick.remove(tickExpired);
        myExpirationTimer.stop();
        myExpirationTimer = null;
        setForecastPoints(null);

        RsSystem.geti().mainThread.post(new Runnable() {
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
                myThreadController = null;
            }
        });
    }

    public void onLocationChange() {
		// The request depends on the location id, so the updater needs a new one before the cache
		// is re-read.
		myAutoUpdater.setRequest(createRequest());
		update();
	}

	public List<WeatherPoint> getForecastPoints() {
		return myForecastPoints;
	}

	public void setForecastPoints(List<WeatherPoint> forecastPoints) {
		myForecastPoints = forecastPoints;
	}

	/**
	 * Returns an already running load task when one matches the resolved id, "forecast" and the
	 * provider, so repeated calls start no duplicate load. A feed reload bypasses both the local
	 * and the server cache. Returns null when there is no server instance.
	 */
	public WeatherLoadTask reload(boolean isFeed) {
		if (YoServer.geti() == null) return null;
		WeatherRequest r = createRequest();
        r.ignoreLocalCache = isFeed;
        r.ignoreServerCache = isFeed;
		WeatherLoadTask task = WeatherManager.geti().findWeatherTask(getResolvedId(), "forecast", r.getProviderId());
		if (task != null) return task;
		task = new WeatherLoadTask(r);
		task.start();
		return task;
	}

	public WeatherRequest createRequest() {
		// Builds the long-term request for the current location id.
		return createRequest(myLocation.getId(), "forecast");
	}

	public WeatherRequest createRequest(String locationId, String type) {
		// myProviderId is passed as set by setProviderId, and the location's clientItem is copied
		// onto the request.
		WeatherRequest r = myLocation.getManager().createWeatherRequest(locationId, type, myProviderId);
        r.clientItem = myLocation.clientItem;
        return r;
	}

	/**
	 * Rearms the expiration timer from myUpdateTime. Example: data updated 10 hours ago gives
	 * howLongAgoS 36,000, so timeLeftMs is (50,400 - 36,000) * 1000 = 14,400,000, and the timer
	 * fires once after 14,401,000 ms. Data older than 14 hours is marked expired at once.
	 */
	private void updateExpired() {
		// Clearing first means a fresh update also un-expires the data, which fires onChange if it
		// was expired.
		setExpired(false);
		myExpirationTimer.stop();
		if (myUpdateTime == 0) return;
		long howLongAgoS = (long)((TimeUtil.now() - myUpdateTime)/1000f);
		// An update time later than now leaves the data unexpired with no timer armed.
		if (howLongAgoS < 0) return;
		long timeLeftMs = (EXPIRATION_AGE_SEC - howLongAgoS)*1000;
		if (timeLeftMs < 0) {
			setExpired(true);
			return;
		}
		myExpirationTimer.setDelay(timeLeftMs + 1000);
		myExpirationTimer.setRepeatCount(1);
		myExpirationTimer.start();
	}

	public void setExpired(boolean value) {
		// onChange fires only when the value actually flips, not when the same value is set again.
		boolean stateChange = myIsExpired != value;
		myIsExpired = value;
		if (!stateChange) return;
		onChange.dispatch(new TypedEvent("change", new Object()));
	}

	public boolean isExpired() {
		return myIsExpired;
	}

    /**
     * All re-reads go through the main thread; the null check skips work queued before dispose
     * released the location.
     */
    private void update() {
        RsSystem.geti().mainThread.post(new Runnable() {
            public void run() {
                if (myLocation == null) return;
                mainUpdate();
            }
        });
    }

    private void mainUpdate() {
        // A newer update supersedes a running one, so its results never reach threadUpdate.
        if (myEntitiesRequestTask != null) {
            myEntitiesRequestTask.cancel();
            myEntitiesRequestTask = null;
        }

        myEntitiesRequestTask = new CacheEntitiesRequestTask();
        myEntitiesRequestTask.onFinishCallback = onEntitiesRequestTaskFinish;
        myEntitiesRequestTask.start();
    }

    /**
     * Runs on the location's thread controller with the two entities the task collected. Order
     * matters: readLongterm fills myForecastPoints and myLongtermGmtRange, which fillNowcasting
     * needs for merging, and buildHourGrid needs myNowcastingEndIndex set by fillNowcasting.
     */
    private void threadUpdate(CacheEntitiesRequestTask task) {
        myGmtRange = null;
        myNowcastingGmtRange = null;
        myLongtermGmtRange = null;
        myHourGrid = null;
        error = null;
        myFinishTime = 0;
        myForecastPoints = new ArrayList<WeatherPoint>();
        myNowcastingEndIndex = -1;

        // With neither entity, listeners still get onChange and see an empty list.
        if (task.nowcastingEntity == null && task.longtermEntity == null) {
            onChange.dispatch(new TypedEvent("change", new Object()));
            return;
        }

        if (task.longtermEntity != null) readLongterm(task.longtermEntity);
        if (task.nowcastingEntity != null) fillNowcasting(task.nowcastingEntity);
        if (task.longtermEntity != null) buildHourGrid();

        onChange.dispatch(new TypedEvent("change", new Object()));
    }

    /**
     * Validates that the nowcasting points are contiguous and each exactly 15 minutes (900,000 ms)
     * long; any failure logs and leaves the long-term state unchanged. Otherwise nowcasting points
     * come first and long-term points follow from the nowcasting end. Example: nowcasting 12:00 to
     * 13:30 (6 points) and hourly long-term points 12 to 13, 13 to 14 and 14 to 15 give 8 points:
     * the first hour is dropped, the second becomes 13:30 to 14:00, and myNowcastingEndIndex is 5.
     */
    private void fillNowcasting(WeatherCacheEntity nowcastingEntity) {
        List<WeatherPoint> nowcastingPoints = nowcastingEntity.getWeatherModel().points;
        if (nowcastingPoints.size() == 0) {
            Log.error(new IllegalStateException("nowcastingPoints is empty"));
            return;
        }
        WeatherPoint firstPoint = nowcastingPoints.get(0);
        WeatherPoint lastPoint = nowcastingPoints.get(nowcastingPoints.size() -1);
        if (TimeUtil.isMissing(firstPoint.getStart()) || TimeUtil.isMissing(lastPoint.getEnd())) {
            Log.error(new IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"));
            return;
        }

        WeatherPoint prevPoint = null;
        for (WeatherPoint point: nowcastingPoints) {
            long len = point.getEnd()-point.getStart();
            if (len != INTERVAL_MINUTE_COUNT*60*1000) {
                Crashlytics.setString("start", TimeUtil.format(point.getStart()));
                Crashlytics.setString("end", TimeUtil.format(point.getEnd()));
                Crashlytics.setLong("lengthMs", len);
                Log.error(new IllegalStateException("Unexpected length of nowcasting interval, skipped"));
                return;
            }
            // Contiguity is what lets findFpIndexInNowcasting compute an index by division instead
            // of searching.
            if (prevPoint != null && point.getStart() != prevPoint.getEnd()) {
                Crashlytics.setString("start", TimeUtil.format(point.getStart()));
                Crashlytics.setString("end", TimeUtil.format(point.getEnd()));
                Crashlytics.setLong("lengthMs", len);
                Log.error(new IllegalStateException("Nowcasting interval start does't match previous end"));
                return;
            }
            prevPoint = point;
        }
        myNowcastingGmtRange = new TimeRange(firstPoint.getStart(), lastPoint.getEnd());
        myNowcastingEndIndex = nowcastingPoints.size() - 1;
        // Without long-term data the nowcasting list alone becomes the forecast.
        if (myLongtermGmtRange == null) {
            myGmtRange = myNowcastingGmtRange;
            myForecastPoints = nowcastingPoints;
            return;
        }

        ArrayList<WeatherPoint> result = new ArrayList<WeatherPoint>(nowcastingPoints);

        for (WeatherPoint point: myForecastPoints) {
            if (point.getEnd() < lastPoint.getEnd()) continue;
            if (point.getStart() < lastPoint.getEnd()) {
                // A point that straddles the nowcasting end is copied before its start is moved,
                // so the entity's own point stays as it was.
                point = new WeatherPoint(point);
                point.setStart(lastPoint.getEnd());
            }

            result.add(point);
        }

        myForecastPoints = result;
    }

    /**
     * Copies the entity's error even when a model is present; a null model leaves the empty list
     * threadUpdate prepared. The ranges and the expiration timer are set only when the first and
     * last points carry non-zero times.
     */
    private void readLongterm(WeatherCacheEntity longtermEntity) {
        RsError error = longtermEntity.getError();
        if (error != null) this.error = error;
        ForecastWeatherModel weatherModel = longtermEntity.getWeatherModel();
        if (weatherModel == null) return;

        myLastResponseProviderId = weatherModel.providerId;
        myWeatherLink = weatherModel.link;
        myUserPageUrl = weatherModel.link.getUrl();
        // The model's list is used directly; fillNowcasting later replaces the field with a new
        // merged list rather than changing this one.
        myForecastPoints = weatherModel.points;

        if (myForecastPoints.size() == 0) {
            Log.error("myForecastPoints are empty, skipped");
            return;
        }

        myFinishTime = weatherModel.finish;

        WeatherPoint firstPoint = myForecastPoints.get(0);
        WeatherPoint lastPoint = myForecastPoints.get(myForecastPoints.size() - 1);

        if (firstPoint.getStart() == 0 || lastPoint.getEnd() == 0) {
            Crashlytics.logException(new IllegalStateException("ForecastWeather.update(), start or end time is missing"));
            return;
        }
        myLongtermGmtRange = new TimeRange(firstPoint.getStart(), lastPoint.getEnd());
        myGmtRange = new TimeRange(firstPoint.getStart(), lastPoint.getEnd());
        myUpdateTime = weatherModel.getUpdateTime();
        updateExpired();
    }

    /**
     * Each grid entry holds a point index. findFpIndexInHourGrid reads entry n as the point
     * covering hour n after the hour of the grid's first point. Example: long-term points of 1 h,
     * 1 h and 3 h at indices 0, 1, 2 give the grid [0, 1, 2, 2, 2].
     */
    private void buildHourGrid() {
        // Starts at the first long-term point, after any nowcasting points at the front of the
        // list.
        int forecastPointCount = myForecastPoints.size();
        int longtermIndex = 0;
        if (myNowcastingEndIndex != -1) longtermIndex = myNowcastingEndIndex + 1;
        if (myForecastPoints.size() == 0) return;
        // Nothing to index when every point is nowcasting or the list is empty.
        if (longtermIndex >= myForecastPoints.size()) return;
        myHourGrid = new ArrayList<Long>();
        long expectedHourIndex = TimeUtil.hours(myForecastPoints.get(longtermIndex).getStart());
        // Refuses lists longer than 500 points before looping.
        if (forecastPointCount > 500 || forecastPointCount < 0) throw new IllegalStateException("forecastPointCount is too big, value=" + forecastPointCount);
        for (int i = longtermIndex; i < forecastPointCount; i++) {
            WeatherPoint interval = myForecastPoints.get(i);
            long from = interval.getStart();
            long to = interval.getEnd();

            if (from > to) {
                Crashlytics.setLong("from", from);
                Crashlytics.setLong("to", to);
                Log.error(new IllegalStateException("forecast interval, from > to"));
                // Stops at the first inverted point; the grid keeps the hours gathered before it.
                break;
            }
            long index = TimeUtil.hours(from);

            long nhours = TimeUtil.hours(to) - index;
            long expectedIndex = index - expectedHourIndex;
            // A gap or overlap between points is only logged; the point's hours are still appended
            // at the current grid end.
            if (expectedIndex != myHourGrid.size()) {
                Crashlytics.setLong("expectedHourIndex", expectedIndex);
                Crashlytics.setLong("grid.length", myHourGrid.size());
                Log.error(new IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"));
            }
            // A point above 100 hours adds nothing to the grid. It throws only when Log.throwErrors
            // is set.
            if (nhours > 100) {
                Crashlytics.setLong("nhours", nhours);
                Crashlytics.setString("from", TimeUtil.format(from));
                Crashlytics.setString("to", TimeUtil.format(to));
                Crashlytics.setString("location", myLocation.getId());
                Crashlytics.setString("name", myLocation.getInfo().getName());
                IllegalStateException e = new IllegalStateException("nhours is too big");
                if (Log.throwErrors) throw e;
                Log.error(e);
            }
            else {
                // A point that starts and ends within the same hour value adds no entry.
                pushPointIndexToGrid(myHourGrid, nhours, i);
            }
        }
    }

    private void pushPointIndexToGrid(List<Long> grid, long nhours, long pointIndex) {
        // Adds nhours copies of the index; zero or a negative count adds nothing.
        for (int i = 0; i < nhours; i++) grid.add(pointIndex);
    }

    /**
     * Returns null where no point covers the time, including a time of 0.
     */
    public WeatherPoint findForecastPointForGmt(long gmt) {
        int index = findForecastPointIndexForGmt(gmt);
        if (index == -1) return null;
        return myForecastPoints.get(index);
    }

    public List<WeatherPoint> findForecastPoints(final long fromTime, final long untilTime) {
        // Keeps every point that overlaps the span: it must end after fromTime and start at or
        // before untilTime. Example: for 13:00 to 14:00, a point 12:00 to 13:00 is dropped and
        // 14:00 to 15:00 is kept.
        return rs.lib.e.ArrayUtil.filter(myForecastPoints, new rs.lib.e.ArrayUtil.Filter<WeatherPoint>() {
            protected boolean condition() {
                return item.getEnd() > fromTime && item.getStart() <= untilTime;
            }
        });
    }

    /**
     * Returns NaN where no point covers the time. Otherwise the result moves linearly from this
     * point's temperature towards the next point's. Example: for a point from 12:00 to 15:00 and a
     * time of 13:00, t is 1/3.
     */
    public float findTemperatureForGmt(long gmt) {
        WeatherPoint forecastPoint = findForecastPointForGmt(gmt);
        if (forecastPoint == null) return Float.NaN;
        YoNumber temp = myTempYoNumber;
        temp.setValue(forecastPoint.getWeather().temperature.getValue());
        // interpolate towards the next point's temperature
        if (forecastPoint.getNext() != null) {
            float d = gmt - forecastPoint.getStart();
            float t = d/(forecastPoint.getEnd() - forecastPoint.getStart());
            temp.interpolate(forecastPoint.getNext().getWeather().temperature, t);
        }
        return temp.value;
    }

    public MomentWeather findWeatherForGmt(long gmt) {
        WeatherPoint forecastPoint = findForecastPointForGmt(gmt);
        if (forecastPoint == null) return null;
        return forecastPoint.getWeather();
    }

    public int findForecastPointIndexForGmt(long gmt) {
        // A time of 0 is treated as missing.
        if (gmt == 0) return -1;
        if (myNowcastingGmtRange != null) {
            // An out-of-range time makes the nowcasting lookup log and return -1, and the search
            // falls through to the hour grid.
            int fpIndex = findFpIndexInNowcasting(gmt);
            if (fpIndex != -1) return fpIndex;
        }
        return findFpIndexInHourGrid(gmt);
    }

    private int findFpIndexInNowcasting(long gmt) {
        // The range end is the last point's end, so it belongs to no nowcasting point.
        if (gmt < myNowcastingGmtRange.start || gmt >= myNowcastingGmtRange.end) {
            Crashlytics.setString("start", TimeUtil.format(myNowcastingGmtRange.start));
            Crashlytics.setString("end", TimeUtil.format(myNowcastingGmtRange.end));
            Crashlytics.setString("gmt", TimeUtil.format(gmt));
            Crashlytics.logException(new IllegalStateException("gmt is out of range"));
            return -1;
        }
        // Example: with the range starting at 12:00, a time of 12:40 gives delta 2,400,000 ms and
        // index 2, which is also the list index because nowcasting points are first.
        long pointLength = INTERVAL_MINUTE_COUNT*60*1000;
        long delta = gmt - myNowcastingGmtRange.start;
        return (int)(delta/pointLength);
    }

    private int findFpIndexInHourGrid(long gmt) {
        if (myLongtermGmtRange == null) return -1;
        if (myHourGrid == null) return -1;

        // Hours count from the hour of the grid's first point, the first long-term point left
        // after fillNowcasting. Example: 3.5 h after the range start gives hourIndex 3, which is
        // point 2 in the grid shown above.
        int hourIndex = (int)(TimeUtil.hours(gmt) - TimeUtil.hours(myForecastPoints.get(myNowcastingEndIndex + 1).getStart()));
        // Times before the first long-term hour or past the last grid entry give -1.
        if (hourIndex < 0 || hourIndex > myHourGrid.size() - 1) return -1;
        return myHourGrid.get(hourIndex).intValue();
    }

    /**
     * Depends on myForecastPoints being non-null.
     */
    public boolean have() {
        return myForecastPoints.size() != 0;
    }

    public long getUpdateTime() {
		return myUpdateTime;
	}

	public String resolveProviderId() {
		// Resolves the provider for the "forecast" request through the location.
		return myLocation.resolveProviderId("forecast");
	}

	public String getUserPageUrl() {
		return myUserPageUrl;
	}

	public TimeRange getGmtRange() {
		return myGmtRange;
	}

    public long getFinishTime() {
        return myFinishTime;
    }

    private String getResolvedId() {
		return myLocation.getResolvedId();
	}

    public void setAutoUpdate(final boolean b) {
        if (myIsAutoUpdate == b) return;
        // The flag changes at once; the updater runs on the main thread and is skipped once
        // disposed.
        myIsAutoUpdate = b;
        RsSystem.geti().mainThread.post(new Runnable() {
            public void run() {
                WeatherUpdater updater = myAutoUpdater;
                if (updater != null) updater.run(b);
            }
        });
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    public void setDebugJson(JSONObject debugJson) {
        // The new JSON replaces the long-term entity in the next cache read, which update() starts
        // at once.
        myDebugJson = debugJson;
        update();
    }

    /**
     * Counts forecast days in the location's local time from the finish time, or from the range
     * end when the finish time is 0, measured from createTodayDate. The result is daysAfter plus
     * one, never below 0, and is 0 when no range is loaded.
     */
    public int findForecastDayCount() {
        if (myGmtRange == null) return 0;
        long to = getFinishTime();
        if (to == 0) to = myGmtRange.end;
        float timeZone = myLocation.getInfo().getTimeZone();
        to = TimeUtil.toLocal(to, timeZone);
        long today = createTodayDate();

        // a forecast that ends early in its last day does not count that day
        if (TimeUtil.hourOfDay(to) <= 15) to -= TimeUtil.DAY;

        int nroForecastDays = (int)TimeUtil.daysAfter(to, today) + 1;
        if (nroForecastDays <= 0) nroForecastDays = 0;
        return nroForecastDays;
    }

    /**
     * Returns local now for the location's time zone unless the forecast start differs from it by
     * more than five days in daysAfter's terms; then the local forecast start is used as today.
     * Debug builds always use the clock.
     */
    public long createTodayDate() {
        float timeZone = myLocation.getInfo().getTimeZone();
        long today = TimeUtil.localNow(timeZone);
        if (myGmtRange != null && !Log.isDebug) {
            long gmt = TimeUtil.toLocal(myGmtRange.start, timeZone);
            // we do not trust the client clock
            if (TimeUtil.daysAfter(gmt, today) > 5L) {
                Log.info("Date is set" + "Wrong on computer probably");
                today = gmt;
            }
        }
        return today;
    }

    public boolean isDebugJson() {
        return myDebugJson != null;
    }

    public String getDataProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    public void setProviderId(String providerId) {
        // Setting the same provider again does nothing; a new one triggers a cache re-read.
        if (rs.lib.util.StringUtil.equal(myProviderId, providerId)) return;
        myProviderId = providerId;
        update();
    }

    public String toStringFirstPoint() {
        // Gives "no" when there are no points.
        if (!have()) return "no";
        String name = "provider=" + myLastResponseProviderId + "\n";
        name += "expired=" + isExpired();
        if (myForecastPoints.size() != 0) name += "\nfirst point\n" + myForecastPoints.get(0).toString();
        return name;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        String name = "provider=" + myLastResponseProviderId + "\n";
        name += "expired=" + isExpired() + "\n";
        result.append(name);
        for (int i = 0; i < myForecastPoints.size(); i++) {
            WeatherPoint point = myForecastPoints.get(i);
            result.append(i);
            result.append("  ");
            result.append(point.toStringShallow());
            result.append("\n\n");
        }
        return result.toString();
    }

    /**
     * Assigned in the constructor, where it is first registered with WeatherManager.
     */
    private EventListener onLoadTaskLaunch;

    /**
     * Fires once, when the timer armed by updateExpired runs out.
     */
    private EventListener tickExpired = new EventListener<Event>() {
        public void onEvent(Event e) {
            setExpired(true);
        }
    };

    private Task.FinishCallback onEntitiesRequestTaskFinish = new Task.FinishCallback() {
        public void onFinish(final TaskEvent event) {
            // The finished task comes from the event: a newer update may already have replaced the
            // field, and threadUpdate runs later on the location's thread controller.
            final CacheEntitiesRequestTask task = (CacheEntitiesRequestTask)event.getTask();
            if (task == null) throw new IllegalStateException("task is null");

            myThreadController.post(new Runnable() {
                public void run() {
                    // Skips the update if the location was disposed before the queued run.
                    if (myLocation.isDisposed()) return;
                    threadUpdate(task);
                }
            });

            myEntitiesRequestTask = null;
        }
    };

    /**
     * Collects the two cache entities for one update. A geolocation takes the best transient
     * forecast entity, and any other location reads its own cache entry. Then the nowcasting entry
     * is read for the same location id, and the task finishes, which gives the finish callback set
     * in mainUpdate the two clones.
     */
    private class CacheEntitiesRequestTask extends Task {
        public WeatherCacheEntity longtermEntity;
        public WeatherCacheEntity nowcastingEntity;

        protected void doStart() {
            LocationManager manager = myLocation.getManager();
            if (myLocation.isGeoLocation()) manager.findBestTransientWeatherEntity(true, "forecast", new WeatherCacheEntity.Callback() {
                @Override
                public void run(WeatherCacheEntity entity) {
                    onLongtermWeatherEntityReady(entity);
                }
            });
            else WeatherManager.geti().getCache().asyncRequestEntity(createRequest(), new WeatherCacheEntity.Callback() {
                @Override
                public void run(WeatherCacheEntity entity) {
                    onLongtermWeatherEntityReady(entity);
                }
            });
        }

        private void onLongtermWeatherEntityReady(WeatherCacheEntity entity) {
            // Results that arrive after dispose or cancel are dropped, and the nowcasting step is
            // never started.
            if (myIsDisposed) return;
            if (myIsCancelled) return;

            if (myDebugJson != null) {
                Log.debug("myDebugJson is not null");
                // Debug JSON replaces whatever the cache returned, under the id "debug".
                entity = new WeatherCacheEntity("debug", "debug", "debug");
                ForecastWeatherModel model = new ForecastWeatherModel();
                model.readJson(myDebugJson);
                entity.setWeatherModel(model);
            }
            longtermEntity = WeatherCacheEntity.clone(entity);
            // Nowcasting is looked up by the long-term entity's location id, so both parts
            // describe the same place, even for a geolocation.
            requestNowcastingEntity(entity.getLocationId());
        }

        private void requestNowcastingEntity(String id) {
            WeatherRequest request = createRequest(id, "nowcasting");
            final WeatherLoadFromCacheTask cacheLoadTask = new WeatherLoadFromCacheTask(request);
            cacheLoadTask.onFinishCallback = new Task.FinishCallback() {
                @Override
                public void onFinish(TaskEvent event) {
                    if (myIsCancelled) return;
                    WeatherCacheEntity entity = cacheLoadTask.getEntity();
                    // A missing nowcasting model leaves nowcastingEntity null, and threadUpdate
                    // then uses the long-term points alone.
                    if (entity.getWeatherModel() != null) nowcastingEntity = WeatherCacheEntity.clone(entity);
                    finish();
                }
            };
            cacheLoadTask.start();
        }
    }
}
