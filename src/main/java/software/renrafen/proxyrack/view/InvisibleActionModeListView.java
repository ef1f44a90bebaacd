package software.renrafen.proxyrack.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose multi-choice action mode shows no bar, since the list sits in a dialog: the
 * mode's callback is run for its creation, the checks and its end, and the list's owner shows the
 * mode through its own views; the mode has no title, menu or custom view of its own.
 */
public class InvisibleActionModeListView extends ListView {

    public InvisibleActionModeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        InvisibleActionMode mode = new InvisibleActionMode(callback);
        return callback.onCreateActionMode(mode, null) ? mode : null;
    }

    private static class InvisibleActionMode extends ActionMode {
        private final Callback callback;

        InvisibleActionMode(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void finish() {
            callback.onDestroyActionMode(this);
        }

        @Override
        public void invalidate() {
            callback.onPrepareActionMode(this, null);
        }

        @Override
        public void setTitle(CharSequence title) {
        }

        @Override
        public void setTitle(int resId) {
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
        }

        @Override
        public void setSubtitle(int resId) {
        }

        @Override
        public void setCustomView(View view) {
        }

        @Override
        public Menu getMenu() {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public CharSequence getSubtitle() {
            return null;
        }

        @Override
        public View getCustomView() {
            return null;
        }

        @Override
        public MenuInflater getMenuInflater() {
            return null;
        }
    }
}
