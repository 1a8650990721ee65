package com.braralin.community.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.braralin.community.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches MainActivity under Robolectric as the launcher does, then carries out the
 * file named by -Dcommands a line at a time, as the native side and the phone would, and prints
 * what native code receives. Not a test: a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		final MainActivity activity = launch();
		final InputConnection input = connection(activity);
		for (final String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			System.out.println("> " + line);
			final String[] word = line.split(" ");
			final String rest = line.substring(Math.min(line.length(), word[0].length() + 1));
			switch (word[0]) {
				case "insets":
					activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
						.setInsets(WindowInsets.Type.systemBars(), Insets.of(Integer.parseInt(word[1]),
							Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4])))
						.build());
					break;
				case "keyboard": activity.setKeyboard(rest); break;
				case "compose": input.setComposingText(rest, 1); break;
				case "commit": input.commitText(rest, 1); break;
				case "finish": input.finishComposingText(); break;
				case "delete": input.deleteSurroundingText(Integer.parseInt(word[1]), Integer.parseInt(word[2])); break;
				case "done": input.performEditorAction(EditorInfo.IME_ACTION_DONE); break;
				case "open":
					activity.requestOpen();
					pick(activity, word.length > 1 ? document(word[1]) : null);
					break;
				case "save":
					activity.requestSave(word[1], word[2]);
					pick(activity, word.length > 3 ? document(word[3]) : null);
					break;
				case "error":
					activity.showStartupError(rest);
					ShadowLooper.idleMainLooper();
					final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
					System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					ShadowLooper.idleMainLooper();
					System.out.println("finishing: " + activity.isFinishing());
					break;
				default: throw new IllegalArgumentException(line);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Starts MainActivity from the package's launch intent, with the document provider registered. */
	public static MainActivity launch() {
		Robolectric.setupContentProvider(DocumentProvider.class, DocumentProvider.AUTHORITY);
		final Context context = RuntimeEnvironment.getApplication();
		final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** The input connection of MainActivity's hidden text field, as the keyboard gets it. */
	public static InputConnection connection(final Activity activity) {
		final ViewGroup content = activity.findViewById(android.R.id.content);
		return content.getChildAt(1).onCreateInputConnection(new EditorInfo());
	}

	/** The uri that the picker returns for a file. */
	public static Uri document(final String path) {
		return DocumentProvider.uri(new File(path).getAbsolutePath());
	}

	/** Answers the picker that the activity started with the uri, or cancels it when null. */
	public static void pick(final Activity activity, final Uri uri) throws Exception {
		ShadowLooper.idleMainLooper();
		// The picker never runs as an activity here: its result, cancelled or carrying the uri,
		// goes straight to onActivityResult, and the file worker is drained so the report is
		// already logged on return.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
			uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(uri));
		awaitFileWorker();
	}

	/** Waits for MainActivity's file worker to finish what it was given, then runs the main looper. */
	private static void awaitFileWorker() throws Exception {
		final Field worker = MainActivity.class.getDeclaredField("FILE_IO");
		worker.setAccessible(true);
		((ExecutorService) worker.get(null)).submit(() -> { }).get();
		ShadowLooper.idleMainLooper();
	}
}
