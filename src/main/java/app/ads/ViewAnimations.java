/*
 * Static helpers for a bottom-sliding view and a rotating control, each using a 200 ms property
 * animation. hide jumps straight to the hidden state, while animateShow and animateHide slide the
 * view by its own height and fade it. rotate turns a view to 135 degrees or back to 0.
 */
package app.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public abstract class ViewAnimations {

    public static void hide(final View view) {
        view.setVisibility(View.GONE);
        // getHeight is 0 before layout, so an unmeasured view gets no offset.
        view.setTranslationY(view.getHeight());
        view.setAlpha(0.0f);
    }
    public static boolean rotate(final View view, final boolean rotate) {
        // The listener does no work, but setting it replaces any listener left on the view's
        // reused animator by an earlier call.
        view.animate().setDuration(200L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).rotation(rotate ? 135.0f : 0.0f);
        // Returns its argument so the caller can keep the new state.
        return rotate;
    }

    public static void animateShow(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        view.setTranslationY(view.getHeight());
        view.animate()
                .setDuration(200L)
                .translationY(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(1.0f)
                .start();
    }

    public static void animateHide(final View view) {
        // Starts from a visible, fully shown rest position so the slide runs even if the view was
        // hidden.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1.0f);
        view.setTranslationY(0.0f);
        view
                .animate()
                .setDuration(200L)
                .translationY(view.getHeight())
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                // The view becomes GONE only after the slide, so the motion stays
                                // visible.
                                view.setVisibility(View.GONE);
                                super.onAnimationEnd(animation);
                            }
                        }
                )
                .alpha(0.0f)
                .start();
    }



}
