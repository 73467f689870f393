/*
 * Makes an EditText emoji-aware by attaching a text watcher and an editable factory when
 * constructed, and by wrapping the key listener and input connection the view hands over. All work
 * goes through one delegate, and setEnabled only toggles the watcher.
 */
package emoji.widget;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

/**
 * Helps with the initialization of EditText views
 */
public final class EmojiEditTextHelper {
    private final EditTextHelperBase delegate;

    private int maxLength = Integer.MAX_VALUE;
    private int emojiCount = 0;

    public EmojiEditTextHelper(EditText editText, boolean expectInitializedEmoji) {
        Preconditions.checkNotNull(editText, "editText cannot be null");

        // Construction has side effects: the delegate registers the watcher and the factory on the
        // EditText right away.
        delegate = new EnabledEditTextHelper(editText, expectInitializedEmoji);
    }

    /**
     * Returns the listener to install on the view, which may be the same object passed in.
     */
    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return delegate.wrapKeyListener(keyListener);
    }

    public InputConnection onCreateInputConnection(InputConnection inputConnection,
                                                   EditorInfo editorInfo) {
        // A null connection is returned as null without reaching the delegate.
        if (inputConnection == null) {
            return null;
        }

        return delegate.onCreateInputConnection(inputConnection, editorInfo);
    }

    /**
     * Utility call to set enabled state on the {@link EmojiEditTextHelper}.
     *
     * @param enabled set {@code true} if {@link EmojiEditTextHelper} should be enabled
     */
    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    static abstract class EditTextHelperBase {

        abstract KeyListener wrapKeyListener(KeyListener keyListener);

        abstract InputConnection onCreateInputConnection(InputConnection inputConnection,
                                                         EditorInfo editorInfo);

        abstract void setEnabled(boolean enabled);
    }

    private static class EnabledEditTextHelper extends EditTextHelperBase {
        private final EditText editText;
        private final EmojiTextWatcher textWatcher;

        EnabledEditTextHelper(EditText editText, boolean expectInitializedEmoji) {
            this.editText = editText;
            textWatcher = new EmojiTextWatcher(editText, expectInitializedEmoji);
            editText.addTextChangedListener(textWatcher);
            editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(KeyListener keyListener) {
            // Checks run in order, so an EmojiKeyListener is never wrapped twice and a
            // NumberKeyListener, including its subclasses, passes through unwrapped; every other
            // non-null listener is wrapped.
            if (keyListener instanceof EmojiKeyListener) {
                // already listening
                return keyListener;
            } else if (keyListener == null) {
                // can't do anything without keylistener
                return null;
            } else if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            } else {
                return new EmojiKeyListener(keyListener);
            }
        }

        @Override
        InputConnection onCreateInputConnection(InputConnection inputConnection,
                                                EditorInfo editorInfo) {
            // An already wrapped connection is returned unchanged so repeated calls do not stack
            // wrappers.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            } else {
                return new EmojiInputConnection(editText, inputConnection, editorInfo);
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            // Disabling stops only the watcher; listeners and connections already wrapped stay
            // wrapped.
            textWatcher.setEnabled(enabled);
        }
    }
}
