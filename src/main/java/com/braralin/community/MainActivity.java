/*
 * Connects a native activity to Android services that the native library cannot reach directly.
 * When the activity is created it sends the locale to native code, then sends window insets on
 * each dispatch. It also adds a hidden text field whose input connection turns soft-keyboard edits
 * into numbered text events. Native code calls setKeyboard, showStartupError, requestOpen and
 * requestSave, and those calls hop to the UI thread. Picker results come back through
 * onActivityResult, which hands each file copy to one background thread and reports the outcome
 * through nativeOpenResult or nativeSaveResult.
 */
package com.braralin.community;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native activity that forwards insets, locale, keyboard input and document
 * picking results to the native library.
 */
public final class MainActivity extends NativeActivity {
	static {
		// The library must load before any native method declared below is called, which is why
		// this happens in the static initializer.
		System.loadLibrary("braralin");
	}

	/**
	 * These request codes let onActivityResult tell an open result from a save result.
	 */
	private static final int OPEN = 0x1005;
	private static final int SAVE = 0x1006;

	/**
	 * A single thread runs document copies in the order they were submitted, keeping them off the
	 * UI thread.
	 */
	private static final ExecutorService FILE_IO = Executors.newSingleThreadExecutor();

	private EditText keyboardInput;

	/**
	 * This holds the content view's first child, which takes focus back when the keyboard is
	 * hidden.
	 */
	private View keyboardSurface;

	/**
	 * This is the staged file between requestSave and onActivityResult, and it is only read or
	 * written on the UI thread.
	 */
	private File pendingSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale tag is sent before super.onCreate creates the native side, so it is already
		// there when native code starts.
		nativeSystemLocale(Locale.getDefault().toLanguageTag());
		super.onCreate(savedInstanceState);

		final View decor = getWindow().getDecorView();
		decor.setOnApplyWindowInsetsListener((v, insets) -> {
			// API 30 and later combine system bars with the display cutout, while older releases
			// fall back to the system window insets.
			if (Build.VERSION.SDK_INT >= 30) {
				final Insets bars = insets.getInsets(
					WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				nativeSystemInsets(bars.left, bars.top, bars.right, bars.bottom);
			} else {
				nativeSystemInsets(
					insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			}
			// Returning the default handling keeps normal inset processing for the decor view.
			return v.onApplyWindowInsets(insets);
		});
		// This forces a first dispatch so that native code gets insets without waiting for a
		// layout change.
		decor.requestApplyInsets();

		// The field is 1×1 pixels and fully transparent, so it can receive IME input without
		// showing up.
		final ViewGroup content = findViewById(android.R.id.content);
		keyboardSurface = content.getChildAt(0);
		keyboardInput = new EditorKeyboard(this);
		keyboardInput.setAlpha(0f);
		keyboardInput.setImportantForAccessibility(
			View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// The field stays unfocusable until setKeyboard("on") enables focus, which stops the
		// keyboard from appearing on its own.
		keyboardInput.setFocusable(false);
		keyboardInput.setSingleLine(true);
		keyboardInput.setInputType(
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		keyboardInput.setImeOptions(
			EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		keyboardInput.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_DONE) return false;
			// Kind 3 tells native code that the user pressed Done.
			nativeTextEvent(3, null, 0, 0);
			return true;
		});
		content.addView(keyboardInput, new ViewGroup.LayoutParams(1, 1));
	}

	public void setKeyboard(String mode) {
		// Native code may call this from another thread, so the view work is posted to the UI
		// thread.
		runOnUiThread(() -> {
			if (keyboardInput == null) return;
			final InputMethodManager manager =
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Any mode other than "on", including null, hides the keyboard and moves focus back to
			// the surface.
			if ("on".equals(mode)) {
				keyboardInput.setFocusableInTouchMode(true);
				keyboardInput.requestFocus();
				if (manager != null) manager.showSoftInput(keyboardInput, InputMethodManager.SHOW_IMPLICIT);
			} else {
				if (manager != null) manager.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
				keyboardInput.clearFocus();
				keyboardInput.setFocusable(false);
				if (keyboardSurface != null) keyboardSurface.requestFocus();
			}
		});
	}
	public void showStartupError(final String message) {
		runOnUiThread(() -> {
			// No dialog is shown once the activity is finishing, and pressing OK closes the
			// activity.
			if (isFinishing()) return;
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.startup_error_title))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
				.show();
		});
	}

	/** Invisible text field whose input connection forwards IME events to native code. */
	private static final class EditorKeyboard extends EditText {
		EditorKeyboard(Context context) {
			super(context);
		}

		/** Wraps the platform input connection so that text edits go to native code. */
		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			final InputConnection base = super.onCreateInputConnection(outAttrs);
			if (base == null) return null;
			return new InputConnectionWrapper(base, false) {
				// This keeps the last composing text so that finishComposingText can commit it,
				// and it is empty when nothing is being composed.
				private String composition = "";

				/** Forwards committed IME text. */
				@Override
				public boolean commitText(CharSequence text, int newCursorPosition) {
					// Kind 0 carries committed text, and committing clears the composition.
					composition = "";
					nativeTextEvent(0, text.toString(), 0, 0);
					return true;
				}

				/** Forwards the text currently being composed. */
				@Override
				public boolean setComposingText(CharSequence text, int newCursorPosition) {
					composition = text.toString();
					// Kind 1 sends the whole composing string each time, not a difference. For
					// example, typing "a" then "ab" sends "a" and then "ab".
					nativeTextEvent(1, composition, 0, 0);
					return true;
				}

				/** Commits the active composition, if any. */
				@Override
				public boolean finishComposingText() {
					// An empty composition succeeds without sending anything. After
					// setComposingText("ab"), this commits "ab" as a kind 0 event and clears the
					// composition.
					return composition.isEmpty() || commitText(composition, 1);
				}

				/** Forwards a deletion around the cursor. */
				@Override
				public boolean deleteSurroundingText(int before, int after) {
					// Kind 2 carries counts of characters to delete before and after the cursor,
					// and it has no text.
					nativeTextEvent(2, null, before, after);
					return true;
				}

				/** Treats code-point deletion like ordinary deletion. */
				@Override
				public boolean deleteSurroundingTextInCodePoints(int before, int after) {
					// The code-point counts are passed through unchanged as a kind 2 event.
					return deleteSurroundingText(before, after);
				}
			};
		}
	}

	/** Starts Android's document picker on the UI thread. */
	public void requestOpen() {
		runOnUiThread(() -> {
			try {
				startActivityForResult(documentIntent(
					Intent.ACTION_OPEN_DOCUMENT, "*/*"), OPEN);
			} catch (RuntimeException error) {
				// A picker that fails to start is reported as an open failure with no path.
				nativeOpenResult(null, failure(getString(R.string.err_open_picker), error));
			}
		});
	}

	/** Starts Android's save picker for an already staged source file. */
	public void requestSave(final String sourcePath, final String suggestedName) {
		runOnUiThread(() -> {
			// The staged file is recorded before the picker starts so that the result handler can
			// copy it and then delete it.
			pendingSave = new File(sourcePath);
			// The MIME type comes from the suffix. "map.svg" gives image/svg+xml, and "notes.txt"
			// gives application/octet-stream.
			final Intent intent = documentIntent(Intent.ACTION_CREATE_DOCUMENT,
				suggestedName.endsWith(".html") ? "text/html"
					: suggestedName.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream");
			intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
			try {
				startActivityForResult(intent, SAVE);
			} catch (RuntimeException error) {
				// If the picker can't start, no result will arrive, so the staged file is removed
				// here.
				delete(pendingSave);
				pendingSave = null;
				nativeSaveResult(false, failure(getString(R.string.err_save_dialog), error));
			}
		});
	}

	/**
	 * The intent asks for openable documents stored on the device.
	 */
	private static Intent documentIntent(final String action, final String type) {
		return new Intent(action)
			.setType(type)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The URI is null when the user cancels, the result is not OK, or no data came back.
		final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
		if (requestCode == OPEN) {
			if (uri == null) {
				// A null path together with a null error tells native code the open was cancelled.
				nativeOpenResult(null, null);
				return;
			}
			FILE_IO.execute(() -> readDocument(uri));
		} else if (requestCode == SAVE) {
			// pendingSave is taken and cleared first so that a later request cannot reuse this
			// staged file.
			final File source = pendingSave;
			pendingSave = null;
			// When there is no source or no URI, the staged file is deleted and a failure is
			// reported with no error text.
			if (source == null || uri == null) {
				delete(source);
				nativeSaveResult(false, null);
				return;
			}
			FILE_IO.execute(() -> writeDocument(source, uri));
		}
	}

	/** Copies the picked document into a private temporary directory under its sanitized name. */
	private void readDocument(final Uri uri) {
		String name = null;
		File directory = null;
		File copy = null;
		try {
			try (Cursor cursor = getContentResolver().query(
				uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
			}
			if (name == null || name.isEmpty()) throw new IOException(getString(R.string.err_missing_name));
			// Slashes are replaced so the name stays inside the import directory. For example,
			// "a/b.txt" becomes "a_b.txt".
			name = name.replace('/', '_').replace('\\', '_');
			if (name.equals(".") || name.equals("..")) {
				throw new IOException(getString(R.string.err_invalid_name));
			}
			// Each import gets its own new directory, so two documents with the same name do not
			// overwrite each other.
			directory = Files.createTempDirectory(getCacheDir().toPath(), "braralin-import-").toFile();
			copy = new File(directory, name);
			try (InputStream input = getContentResolver().openInputStream(uri);
				 OutputStream output = new FileOutputStream(copy)) {
				copy(input, output, getString(R.string.err_storage_unavailable));
			}
		} catch (IOException | RuntimeException error) {
			// The copy is deleted before its directory, because the directory has to be empty
			// before it can be removed.
			delete(copy);
			delete(directory);
			nativeOpenResult(null, failure(getString(R.string.err_read_file), error));
			return;
		}
		// This is reached only after both streams have closed, so the file at this path is
		// complete.
		nativeOpenResult(copy.getAbsolutePath(), null);
	}

	/** Copies the staged file to the selected document, reports the result and removes the staged file. */
	private void writeDocument(final File source, final Uri uri) {
		try {
			try (InputStream input = new FileInputStream(source);
				 OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
				copy(input, output, getString(R.string.err_storage_unavailable));
			}
			nativeSaveResult(true, null);
		} catch (IOException | RuntimeException error) {
			nativeSaveResult(false, failure(getString(R.string.err_write_file), error));
		} finally {
			// The staged file is deleted whether or not the write succeeded.
			delete(source);
		}
	}

	private static void copy(
		final InputStream input, final OutputStream output, final String message)
		throws IOException {
		// A content resolver can return null streams, and those are turned into an IOException
		// with the given message.
		if (input == null || output == null) throw new IOException(message);
		// The buffer is 256 KiB, and the caller's try-with-resources closes the streams.
		final byte[] buffer = new byte[256 * 1024];
		for (int read; (read = input.read(buffer)) != -1;) {
			output.write(buffer, 0, read);
		}
	}

	private static String failure(final String message, final Exception error) {
		Log.e("BRARALIN", message, error);
		// The message and the exception's detail are joined with a space. If the detail is null,
		// the result is the message followed by a trailing space.
		return message + " " + Objects.toString(error.getLocalizedMessage(), "");
	}

	private static void delete(final File file) {
		// The method accepts null and missing files, and it logs only the file name when a delete
		// fails.
		if (file != null && file.exists() && !file.delete()) {
			Log.w("BRARALIN", "Could not remove temporary file " + file.getName());
		}
	}

	private static native void nativeSystemInsets(
		final int left, final int top, final int right, final int bottom);
	private static native void nativeSystemLocale(final String languageTag);
	/**
	 * Exactly one of path or error is set, except after a cancel, where both are null.
	 */
	private static native void nativeOpenResult(final String path, final String error);
	private static native void nativeSaveResult(final boolean success, final String error);
	private static native void nativeTextEvent(
		final int kind, final String text, final int before, final int after);
}
