/*
 * Fills SelectLocationActivity's toolbar, tabs and recyclerView fields from the views with those
 * ids when constructed, failing if any is missing or of another type. unbind nulls the three
 * fields and drops the target, so a second call throws IllegalStateException.
 */
package software.renrafen.proxyrack.activity;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import software.renrafen.proxyrack.R;

public class SelectLocationActivity_ViewBinding<T extends SelectLocationActivity> implements Unbinder {
  protected T target;

  public SelectLocationActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.tabs = finder.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.recyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toolbar = null;
    target.tabs = null;
    target.recyclerView = null;

    // Dropping the target is what makes the null check above catch a repeated unbind.
    this.target = null;
  }
}
