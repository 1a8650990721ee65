/*
 * Drives MainActivity under Robolectric and checks its calls into native code, which are logged
 * under the "braralin" tag in call order. Each test starts from a fresh launch. It then acts
 * through the activity's public calls, the hidden field's input connection, window insets or
 * picker results from Start.pick. Most checks read the newest log entry.
 */
package com.braralin.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.braralin.community.stubs.DocumentProvider;
import com.braralin.community.stubs.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's jobs, started as the app starts, read from what the native stand-in received. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
	/**
	 * JUnit deletes it after each test, so names like "staged" can be reused.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;

	@Before
	public void launch() {
		// Each test gets a fresh launch, so the log begins with this launch's calls, as the get(0)
		// below expects.
		activity = Start.launch();
	}

	/** The calls that native code received, oldest first. */
	private static List<String> received() {
		// Each message is a call name and its arguments joined by spaces, e.g. "nativeSaveResult
		// true null".
		return ShadowLog.getLogsForTag("braralin").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static String last() {
		final List<String> calls = received();
		return calls.get(calls.size() - 1);
	}

	private File file(final String name, final String text) throws Exception {
		// Replaces any earlier file of that name in the temporary folder.
		return Files.writeString(new File(folder.getRoot(), name).toPath(), text).toFile();
	}

	@Test
	public void startSendsLocaleFirstWithThemeAndIcon() throws Exception {
		// This reads, for example, "nativeSystemLocale en-US" when the default locale is en-US.
		assertEquals("nativeSystemLocale " + Locale.getDefault().toLanguageTag(), received().get(0));
		final ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
		assertEquals(R.style.BraralinTheme, info.getThemeResource());
		assertNotNull(activity.getDrawable(info.getIconResource()));
	}

	@Test
	public void insetsOfBarsAndCutoutReachNativeCode() {
		// The bars give left 1, top 2, right 3, bottom 4, and the cutout gives 9 at the top; the
		// expected 1 9 3 4 is the larger value on each side.
		activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
			.setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
			.setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 9, 0, 0)).build());
		assertEquals("nativeSystemInsets 1 9 3 4", last());
	}

	@Test
	public void keyboardOnFocusesFieldAndOffGivesFocusBack() {
		final ViewGroup content = activity.findViewById(android.R.id.content);
		final InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
		// In touch mode, as on a phone, clearing the field's focus leaves no view focused.
		ReflectionHelpers.setField(ReflectionHelpers.getField(content, "mAttachInfo"), "mInTouchMode", true);
		// Lets the surface take focus in touch mode, so that "off" can hand focus back to it.
		content.getChildAt(0).setFocusableInTouchMode(true);
		// Child 1 is the hidden text field that Start.connection also uses.
		activity.setKeyboard("on");
		assertTrue(content.getChildAt(1).isFocused());
		assertTrue(shadowOf(manager).isSoftInputVisible());
		activity.setKeyboard("off");
		assertFalse(shadowOf(manager).isSoftInputVisible());
		assertTrue(content.getChildAt(0).isFocused());
	}

	@Test
	public void typedTextReachesNativeCodeByKindAndEmptyFinishSendsNothing() {
		final InputConnection input = Start.connection(activity);
		final int before = received().size();
		// With nothing composed, this finish sends nothing; after "ab", the first finish commits
		// it as kind 0 and the second again finds nothing.
		input.finishComposingText();
		input.setComposingText("ab", 1);
		input.finishComposingText();
		input.finishComposingText();
		input.commitText("c", 1);
		input.deleteSurroundingText(1, 2);
		input.deleteSurroundingTextInCodePoints(3, 4);
		input.performEditorAction(EditorInfo.IME_ACTION_DONE);
		// Each entry is kind, text, then two counts: 1 composes, 0 commits, 2 deletes that many
		// characters before and after the cursor with null text, and 3 is the done action; both
		// delete calls give kind 2.
		assertEquals(List.of("nativeTextEvent 1 ab 0 0", "nativeTextEvent 0 ab 0 0", "nativeTextEvent 0 c 0 0",
			"nativeTextEvent 2 null 1 2", "nativeTextEvent 2 null 3 4", "nativeTextEvent 3 null 0 0"),
			received().subList(before, received().size()));
	}

	@Test
	public void startupErrorShowsDialogAndOkFinishes() {
		activity.showStartupError("engine failed");
		ShadowLooper.idleMainLooper();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Start-up error", shadowOf(dialog).getTitle().toString());
		assertEquals("engine failed", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// AlertDialog passes button clicks through a handler, so the looper must run before the
		// finish shows.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openCopiesDocumentIntoNewCacheFolder() throws Exception {
		activity.requestOpen();
		Start.pick(activity, Start.document(file("notes.txt", "hello").getPath()));
		// The copy's path is the report's second word, as in "nativeOpenResult
		// <cache>/<folder>/notes.txt null", where the final null stands for no error message.
		final File copy = new File(last().split(" ")[1]);
		assertEquals("nativeOpenResult " + copy + " null", last());
		assertEquals("notes.txt", copy.getName());
		// The copy keeps the display name and sits in its own folder just below the cache
		// directory.
		assertEquals(activity.getCacheDir(), copy.getParentFile().getParentFile());
		assertEquals("hello", Files.readString(copy.toPath()));
	}

	@Test
	public void saveReplacesTargetWithStagedBytes() throws Exception {
		final File staged = file("staged", "new");
		// Writing "new" over "older and longer" without truncating would leave "newer and longer",
		// so reading back exactly "new" shows the old tail is gone.
		final File target = file("target", "older and longer");
		activity.requestSave(staged.getPath(), "page.html");
		final Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals("text/html", picker.getType());
		assertEquals("page.html", picker.getStringExtra(Intent.EXTRA_TITLE));
		Start.pick(activity, Start.document(target.getPath()));
		assertEquals("nativeSaveResult true null", last());
		assertEquals("new", Files.readString(target.toPath()));
		assertFalse(staged.exists());
	}

	@Test
	public void cancelledPickersReportNothingAndDropStagedFile() throws Exception {
		activity.requestOpen();
		Start.pick(activity, null);
		assertEquals("nativeOpenResult null null", last());
		// The extension sets the picker's MIME type: .svg gives image/svg+xml and .txt gives
		// application/octet-stream.
		for (final String[] choice : new String[][] {
			{ "a.svg", "image/svg+xml" }, { "a.txt", "application/octet-stream" } }) {
			// Rewritten on each pass, since the cancelled save before it deletes the staged file.
			final File staged = file("staged", "new");
			activity.requestSave(staged.getPath(), choice[0]);
			assertEquals(choice[1], shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
			Start.pick(activity, null);
			assertEquals("nativeSaveResult false null", last());
			assertFalse(staged.exists());
		}
	}

	@Test
	public void pickersThatCannotStartReportTheirMessage() throws Exception {
		// Starting an activity that nothing installed answers now fails, so both pickers report at
		// once, without any pick.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.requestOpen();
		assertTrue(last().startsWith("nativeOpenResult null Could not start the document picker. "));
		final File staged = file("staged", "new");
		activity.requestSave(staged.getPath(), "a.svg");
		assertTrue(last().startsWith("nativeSaveResult false Could not start the save dialog. "));
		assertFalse(staged.exists());
	}

	@Test
	public void nameWithSeparatorsIsKeptAsOneFile() throws Exception {
		Files.writeString(new File(folder.newFolder("a"), "b\\c.txt").toPath(), "x");
		activity.requestOpen();
		// appendPath encodes the slash, so the display name (the last segment) is the whole
		// "a/b\c.txt" while the decoded path reaches the real file; both separators become
		// underscores in the copy's name.
		Start.pick(activity, Start.document(folder.getRoot().getPath()).buildUpon().appendPath("a/b\\c.txt").build());
		assertTrue(last().endsWith("/a_b_c.txt null"));
	}

	@Test
	public void refusedNamesAndMissingFilesLeaveNoFolder() throws Exception {
		// "/" has no last segment and ".." is refused as a name; for the missing file, refused[1]
		// is empty, so only the shared prefix is checked.
		for (final String[] refused : new String[][] {
			{ "/", "The document has no name." },
			{ "/tmp/..", "The document name is not valid." },
			{ folder.getRoot() + "/missing.txt", "" } }) {
			activity.requestOpen();
			Start.pick(activity, DocumentProvider.uri(refused[0]));
			assertTrue(last().startsWith("nativeOpenResult null Could not read the document. " + refused[1]));
			// Even the missing file, whose name is valid, must leave no folder behind.
			assertEquals(0, activity.getCacheDir().list().length);
		}
	}

	@Test
	public void unwritableTargetReportsFailureAndDropsStagedFile() throws Exception {
		final File staged = file("staged", "new");
		activity.requestSave(staged.getPath(), "a.svg");
		// The uri names the temporary folder itself, a directory, which cannot be opened for
		// writing.
		Start.pick(activity, Start.document(folder.getRoot().getPath()));
		assertTrue(last().startsWith("nativeSaveResult false Could not write the document. "));
		assertFalse(staged.exists());
	}
}
