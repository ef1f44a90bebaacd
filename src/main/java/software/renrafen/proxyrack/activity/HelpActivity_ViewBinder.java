/*
 * Gives ButterKnife a binder that creates a HelpActivity_ViewBinding for the target activity,
 * finder and source.
 */
package software.renrafen.proxyrack.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HelpActivity_ViewBinder implements ViewBinder<HelpActivity> {
  @Override public Unbinder bind(Finder finder, HelpActivity target, Object source) {
    return new HelpActivity_ViewBinding<>(target, finder, source);
  }
}
