package com.renrania.host;

import com.renrania.app.MainActivity;
import com.renrania.app.RustWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app's native core (the Rust library behind MainActivity's and Rust's native
 * methods), which cannot run on this host. Robolectric routes those methods here through
 * ShadowMainActivity, ShadowMainActivityCompanion and ShadowRust. It keeps what the app told it,
 * answers from that, and writes each call to a log that a run or a test can read:
 * - initNativeBridge hands it the activity; on wryCreate it creates the RustWebView in that
 *   activity, as the real core does, and loads START_URL into it.
 * - handleCompressionAction accepts a job it has heard about through a progress or stage report
 *   (and not from another generation); a canceled job that it accepted is what
 *   isCompressionCanceled then reports.
 */
public final class NativeCore {
    public static final String START_URL = "http://tauri.localhost/";

    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> insets = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> evals = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> backgroundActions = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> stages = Collections.synchronizedList(new ArrayList<>());
    public static final List<Double> progress = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> knownJobs = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> canceledJobs = Collections.synchronizedSet(new HashSet<>());
    public static volatile MainActivity activity;
    public static volatile RustWebView webView;

    private NativeCore() {
    }

    public static void reset() {
        log.clear();
        insets.clear();
        evals.clear();
        backgroundActions.clear();
        stages.clear();
        progress.clear();
        knownJobs.clear();
        canceledJobs.clear();
        activity = null;
        webView = null;
    }

    static void record(String entry) {
        log.add(entry);
        System.out.println("[native-core] " + entry);
    }

    private static String job(String jobId, long generation) {
        return jobId + "#" + generation;
    }

    static void initNativeBridge(MainActivity bridged) {
        activity = bridged;
        record("initNativeBridge");
    }

    static void wryCreate() {
        record("wryCreate");
        MainActivity current = activity;
        if (current == null) {
            return;
        }
        RustWebView view = new RustWebView(current, "main");
        webView = view;
        current.setWebView(view);
        view.loadUrlMainThread(START_URL);
        record("loadUrl " + START_URL);
    }

    static void onEval(String webViewId, int callbackId, String result) {
        evals.add(result);
        record("onEval " + webViewId + " " + callbackId + " " + result);
    }

    static void reportLayoutInsets(String json) {
        insets.add(json);
        record("reportLayoutInsets " + json);
    }

    static void reportCompressionStage(String jobId, long generation, String stage, String detail) {
        knownJobs.add(job(jobId, generation));
        stages.add(stage + ":" + detail);
        record("reportCompressionStage " + jobId + " " + stage + " " + detail);
    }

    static void reportCompressionProgress(String jobId, long generation, double percent, long outputBytes) {
        knownJobs.add(job(jobId, generation));
        progress.add(percent);
        record("reportCompressionProgress " + jobId + " " + percent);
    }

    static boolean isCompressionCanceled(String jobId, long generation) {
        return canceledJobs.contains(job(jobId, generation));
    }

    static void handleBackgroundAction(String action) {
        backgroundActions.add(action);
        record("handleBackgroundAction " + action);
    }

    static boolean handleCompressionAction(String jobId, long generation, boolean systemTimeout) {
        boolean accepted = knownJobs.contains(job(jobId, generation));
        if (accepted) {
            canceledJobs.add(job(jobId, generation));
        }
        record("handleCompressionAction " + jobId + " " + generation + " timeout=" + systemTimeout + " accepted=" + accepted);
        return accepted;
    }
}
