/*
 * Makes a TextView emoji-aware by adding an EmojiInputFilter to its filters and wrapping its
 * transformation method, or by removing and unwrapping them when turned off. The public class
 * forwards every call to one delegate chosen at construction. EnabledTextViewHelper always acts,
 * while DisabledTextViewHelper wraps one and passes input through untouched whenever EmojiCompat
 * is not configured. setEnabled on the enabled helper updates its flag and then rewrites both the
 * transformation method and the filters on the view.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import androidx.core.util.Preconditions;

/**
 * Helps with the initialization of TextView views
 */
public final class EmojiTextViewHelper {
    private final TextViewHelperBase delegate;

    public EmojiTextViewHelper(TextView textView, boolean enabled) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        // Passing false does not switch emoji handling off; it selects the helper that acts only
        // once EmojiCompat is configured.
        if (!enabled) {
            this.delegate = new DisabledTextViewHelper(textView);
        } else {
            this.delegate = new EnabledTextViewHelper(textView);
        }
    }


    public InputFilter[] wrapFilters(InputFilter[] filters) {
        return delegate.wrapFilters(filters);
    }

    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    public void setAllCaps(boolean allCaps) {
        delegate.setAllCaps(allCaps);
    }

    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        return delegate.wrapTransformationMethod(transformationMethod);
    }

    static abstract class TextViewHelperBase {

        public abstract boolean isEnabled();

        abstract InputFilter[] wrapFilters(InputFilter[] filters);

        abstract void setAllCaps(boolean allCaps);

        abstract void setEnabled(boolean enabled);

        abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);
    }

    private static class DisabledTextViewHelper extends TextViewHelperBase {
        private final EnabledTextViewHelper delegate;

        DisabledTextViewHelper(TextView textView) {
            this.delegate = new EnabledTextViewHelper(textView);
        }

        private boolean isEmojiUnavailable() {
            // Checked on each call, so the helper starts acting as soon as EmojiCompat becomes
            // configured.
            return !EmojiCompat.isConfigured();
        }

        @Override
        InputFilter[] wrapFilters(InputFilter[] filters) {
            if (isEmojiUnavailable()) {
                return filters;
            }
            return delegate.wrapFilters(filters);
        }

        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        void setAllCaps(boolean allCaps) {
            if (isEmojiUnavailable()) {
                return;
            }
            delegate.setAllCaps(allCaps);
        }

        @Override
        void setEnabled(boolean enabled) {
            if (isEmojiUnavailable()) {
                // Without EmojiCompat only the flag is recorded and the view is left alone; later
                // wrap calls still honor it.
                delegate.setEnabledInternal(enabled);
            } else {
                delegate.setEnabled(enabled);
            }
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (isEmojiUnavailable()) {
                return transformationMethod;
            }
            return delegate.wrapTransformationMethod(transformationMethod);
        }
    }

    /** Implementation for isEnabled = true */
    private static class EnabledTextViewHelper extends TextViewHelperBase {
        private final TextView textView;
        private boolean enabled;
        private final EmojiInputFilter emojiFilter;

        EnabledTextViewHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }


        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            // Compared by identity with this helper's own filter, so a repeat call returns the
            // same array: [A, B] becomes [A, B, emoji], and passing that back returns it
            // unchanged.
            for (InputFilter filter : filters) {
                if (filter == emojiFilter) {
                    // already added
                    return filters;
                }
            }

            InputFilter[] newArray = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newArray, 0, filters.length);
            newArray[filters.length] = this.emojiFilter;
            return newArray;
        }

        private SparseArray findEmojiFilters(InputFilter[] filters) {
            // Keys are the positions of every EmojiInputFilter, including instances owned by other
            // helpers.
            SparseArray indices = new SparseArray(1);
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] instanceof EmojiInputFilter) {
                    indices.put(i, filters[i]);
                }
            }
            return indices;
        }

        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            SparseArray removed = findEmojiFilters(filters);
            if (removed.size() == 0) {
                return filters;
            }

            final int len = filters.length;
            // For [A, E1, B, E2] two positions are found, so the result has length 2 and holds [A,
            // B] in order.
            InputFilter[] newArray = new InputFilter[filters.length - removed.size()];

            for (int i = 0, index = 0; i < len; i++) {
                if (removed.indexOfKey(i) < 0) {
                    newArray[index++] = filters[i];
                }
            }
            return newArray;
        }

        private TransformationMethod unwrapTransformationMethod(
                TransformationMethod transformationMethod
        ) {
            // Only an emoji wrapper is replaced by the method it wraps; anything else, including
            // null, is returned as is.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod();
            }
            return transformationMethod;
        }

        private void updateFilters() {
            InputFilter[] filters = textView.getFilters();
            // Reapplies wrapFilters to the current filters so the view reflects the flag's present
            // value.
            textView.setFilters(wrapFilters(filters));
        }

        private TransformationMethod wrapTransformationMethod2(
                TransformationMethod transformationMethod
        ) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            } else if (transformationMethod instanceof PasswordTransformationMethod) {
                // Password methods are returned unwrapped, just like methods already wrapped.
                return transformationMethod;
            }
            // Null is also wrapped here, since only the two checks above avoid a wrapper.
            return new EmojiTransformationMethod(transformationMethod);
        }

        @Override
        InputFilter[] wrapFilters(InputFilter[] filters) {
            if (!enabled) {
                return removeEmojiFilters(filters);
            }
            return addEmojiFilter(filters);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        void setAllCaps(boolean allCaps) {
            // Only turning all caps on rewraps the current transformation method; false changes
            // nothing.
            if (allCaps) {
                updateTransformationMethod();
            }
        }


        @Override
        void setEnabled(boolean enabled) {
            // The flag must be set first because both update steps read it to decide between
            // wrapping and unwrapping.
            this.enabled = enabled;
            updateTransformationMethod();
            updateFilters();
        }

        @Override
        TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            if (enabled) {
                return wrapTransformationMethod2(transformationMethod);
            } else {
                return unwrapTransformationMethod(transformationMethod);
            }
        }

        /**
         * Sets the flag without touching the view; used where EmojiCompat is not configured.
         */
        void setEnabledInternal(boolean enabled) {
            this.enabled = enabled;
        }


        void updateTransformationMethod() {
            // make setTransformationMethod be called with `this.enabled`
            final TransformationMethod transformationMethod = wrapTransformationMethod(
                    textView.getTransformationMethod()
            );
            // Idempotent: an already wrapped method passes through unchanged when enabled, and an
            // unwrapped one when disabled.
            textView.setTransformationMethod(transformationMethod);
        }
    }
}
