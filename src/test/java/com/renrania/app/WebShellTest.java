/*
 * Robolectric tests of the shell MainActivity builds around the core's RustWebView. NativeCore
 * records every call it receives in NativeCore.log and every insets report in NativeCore.insets,
 * and the tests assert on both lists. The tests also drive the web view's WebChromeClient directly
 * to check full-screen views, page dialogs, permission requests and the file chooser. Each test
 * resets NativeCore and clears PluginManager.activity first. started() idles the main looper after
 * setup so posted work has run before any assertion.
 */
package com.renrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import com.renrania.host.NativeCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLooper;

import app.tauri.plugin.PluginManager;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        NativeCore.reset();
        // Cleared because it is static; the first registration is never replaced, so a leftover
        // activity from an earlier test would win.
        PluginManager.activity = null;
    }

    private static void idle() {
        // Advances the paused clock by 100 ms and runs every main-looper task due by then,
        // including short delayed posts.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private JsResult jsResult(String name) {
        // The receiver records "name:result" whenever the page's result is answered.
        return new JsResult(result -> answers.add(name + ":" + result.getResult()));
    }

    private MainActivity started() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void startRunsTheLifecycleThroughTheCoreAndShowsItsWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        assertSame(NativeCore.webView, activity.getWebView());
        assertEquals(NativeCore.START_URL, shadowOf(NativeCore.webView).getLastLoadedUrl());
        assertSame(activity, PluginManager.activity);
        controller.pause().stop().destroy();
        List<String> calls = new ArrayList<>(NativeCore.log);
        // Insets reports and URL loads are dropped before the exact comparison because their count
        // is not what this test checks.
        calls.removeIf(call -> call.startsWith("reportLayoutInsets") || call.startsWith("loadUrl"));
        // An exact list: destroy() adds no entry of its own after "stop".
        assertEquals(List.of("initNativeBridge", "create", "wryCreate", "start", "resume", "pause", "stop"), calls);

        // A second instance leaves the first registration with the plug-in manager in place.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second instance leaves PluginManager.activity pointing at the first.
        assertSame(activity, PluginManager.activity);
    }

    @Test
    public void openTransfersIntentRunsThePageScriptOnceAtColdStartAndAsNewIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.OPEN_TRANSFERS_EXTRA, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        assertTrue(shadowOf(NativeCore.webView).getLastEvaluatedJavascript().contains("switchToTransfersPage()"));
        // The extra is removed after the script runs, so re-delivering this intent does not switch
        // pages again.
        assertFalse(controller.get().getIntent().hasExtra(MainActivity.OPEN_TRANSFERS_EXTRA));

        Intent later = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.OPEN_TRANSFERS_EXTRA, true);
        // A different script is evaluated first, so the next check can only pass if the new intent
        // triggers a fresh evaluation.
        NativeCore.webView.evaluateJavascript("other()", null);
        controller.newIntent(later);
        idle();
        assertTrue(shadowOf(NativeCore.webView).getLastEvaluatedJavascript().contains("switchToTransfersPage()"));
        // The extra is removed from the delivered Intent object itself.
        assertFalse(later.hasExtra(MainActivity.OPEN_TRANSFERS_EXTRA));
    }

    @Test
    public void layoutInsetsAreReportedOnChangeOnlyAndInvalidOnDetachAndDispose() throws Exception {
        MainActivity activity = started();
        RustWebView webView = NativeCore.webView;
        // Exactly one report after start, with sequence 1 and the decor view's width.
        assertEquals(1, NativeCore.insets.size());
        JSONObject first = new JSONObject(NativeCore.insets.get(0));
        assertTrue(first.getBoolean("valid"));
        assertEquals(activity.getWindow().getDecorView().getWidth(), first.getInt("width"));
        assertEquals(1, first.getInt("sequence"));

        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        // A layout pass with no size change sends no report.
        assertEquals(1, NativeCore.insets.size());

        webView.layout(0, 0, 200, 300);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        JSONObject resized = new JSONObject(NativeCore.insets.get(1));
        assertEquals(200, resized.getInt("width"));
        assertEquals(300, resized.getInt("height"));
        assertEquals(2, resized.getInt("sequence"));
        // The 200x300 resize raises the sequence to 2 but keeps the same generation.
        assertEquals(first.getLong("generation"), resized.getLong("generation"));

        ((ViewGroup) webView.getParent()).removeView(webView);
        // removeView is followed by no idle(), so the invalid report on detach is sent
        // synchronously.
        JSONObject detached = new JSONObject(NativeCore.insets.get(2));
        assertFalse(detached.getBoolean("valid"));

        LayoutInsetsObserver observer = activity.getLayoutInsetsObserver();
        observer.dispose();
        assertFalse(new JSONObject(NativeCore.insets.get(3)).getBoolean("valid"));
        observer.dispose();
        // dispose sends one invalid report; calling it again sends nothing more, so there are
        // still four reports.
        assertEquals(4, NativeCore.insets.size());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void fullScreenViewIsShownOverTheContentOnceAndHidingRestoresTheFlags() {
        MainActivity activity = started();
        WebChromeClient client = NativeCore.webView.getWebChromeClient();
        assertTrue(client instanceof WebChromeClientWrapper);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        View video = new View(activity);
        // The custom view is added to the decor view and the FULLSCREEN flag is set, on top of the
        // existing LAYOUT_STABLE flag.
        client.onShowCustomView(video, () -> answers.add("first hidden"));
        assertSame(decor, video.getParent());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        client.onShowCustomView(new View(activity), () -> answers.add("second hidden"));
        // A second show while one is already shown is refused: its own hide callback runs at once
        // and the first view stays.
        assertEquals(List.of("second hidden"), answers);

        client.onHideCustomView();
        assertNull(video.getParent());
        // Hiding removes the first view, restores the exact earlier flags and only then calls the
        // first view's callback.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
        assertEquals(List.of("second hidden", "first hidden"), answers);
    }

    @Test
    public void pageDialogsAnswerThePageAndEvalResultsReachTheCore() {
        started();
        RustWebView webView = NativeCore.webView;
        WebChromeClient client = webView.getWebChromeClient();

        JsResult alert = jsResult("alert");
        client.onJsAlert(webView, "u", "hello", alert);
        // The client shows a real AlertDialog; clicking its positive button must confirm the
        // alert, giving "alert:true".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("alert:true"), answers);
        JsResult declined = jsResult("confirm");
        client.onJsConfirm(webView, "u", "sure?", declined);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsResult backedOut = jsResult("confirm-back");
        client.onJsConfirm(webView, "u", "sure?", backedOut);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        // The host's JsResult records a cancel instead of answering the receiver.
        assertTrue(((ShadowJsResult) Shadow.extract(declined)).wasCancelled());
        // Both the negative button and cancelling the dialog cancel the JsResult.
        assertTrue(((ShadowJsResult) Shadow.extract(backedOut)).wasCancelled());

        List<String> prompted = new ArrayList<>();
        JsPromptResult prompt = new JsPromptResult(result -> prompted.add(((JsPromptResult) result).getStringResult()));
        client.onJsPrompt(webView, "u", "name?", "", prompt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The positive click must trim surrounding spaces, tabs and newlines from the prompt text
        // before answering the page.
        input.setText("  \tAda Lovelace \n");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Ada Lovelace"), prompted);

        webView.evalScript(7, "1 + 1");
        idle();
        // Script id 7 and the value "2" passed to the eval callback must reach the core as "onEval
        // main 7 2".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertTrue(NativeCore.log.contains("onEval main 7 2"));
    }

    @Test
    public void permissionAndChooserResultsReachThePageThroughTheListeners() {
        MainActivity activity = started();
        WebChromeClient client = NativeCore.webView.getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);

        TestPermissionRequest request = new TestPermissionRequest();
        client.onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The request asks for video and audio capture; one denied permission out of two denies
        // the whole request.
        assertEquals("denied", request.answer);

        TestPermissionRequest again = new TestPermissionRequest();
        client.onPermissionRequest(again);
        asked = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only when both runtime permissions are granted is the page's request granted.
        assertEquals("granted", again.answer);

        List<Uri[]> chosen = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        client.onShowFileChooser(NativeCore.webView, chosen::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        });
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // The chooser starts exactly the intent from params.createIntent(), for a result.
        assertSame(chooser, started);
        Uri picked = Uri.parse("content://picker/1");
        shadow.receiveResult(started, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, chosen.size());
        // A RESULT_OK result with one data URI reaches the page's callback as a one-element array.
        assertEquals(picked, chosen.get(0)[0]);
    }

    @Test
    public void legalDeclineFinishesTheActivity() {
        MainActivity activity = started();
        activity.finishAfterLegalDecline();
        // The looper is idled before the check so any work the decline posts has run.
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Records which answer the shell gives the page, for the permission test to check.
     */
    private static final class TestPermissionRequest extends PermissionRequest {
        String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("http://tauri.localhost/");
        }

        @Override
        public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }
}
