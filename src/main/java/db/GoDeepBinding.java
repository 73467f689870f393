package db;

import android.view.LayoutInflater;
import android.view.View;

import com.melleza.R;

/**
 * The view binding of layout go_deep, as the view-binding generator makes it (no Gradle here).
 */
public final class GoDeepBinding {
    private final View rootView;

    private GoDeepBinding(View rootView) {
        this.rootView = rootView;
    }

    public static GoDeepBinding inflate(LayoutInflater inflater) {
        return new GoDeepBinding(inflater.inflate(R.layout.go_deep, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
