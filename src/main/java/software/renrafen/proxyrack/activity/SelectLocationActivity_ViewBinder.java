/*
 * Lets ButterKnife bind a SelectLocationActivity by creating a SelectLocationActivity_ViewBinding,
 * which also serves as the returned Unbinder.
 */
package software.renrafen.proxyrack.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SelectLocationActivity_ViewBinder implements ViewBinder<SelectLocationActivity> {
  @Override public Unbinder bind(Finder finder, SelectLocationActivity target, Object source) {
    return new SelectLocationActivity_ViewBinding<>(target, finder, source);
  }
}
