/*
 * Fills ten view fields of a MainActivity from the source's view hierarchy, then clears them again
 * so the activity drops those references. The constructor must run before any of those fields are
 * read. unbind is good for one call only: the stored target is nulled at its end, so a second call
 * throws.
 */
package software.renrafen.proxyrack.activity;

import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import software.renrafen.proxyrack.R;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * Each lookup is required. ButterKnife's Finder throws if the id is absent or the view is not of
   * the given class, and the quoted field name goes into that error message.
   */
  public MainActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.connectionText = finder.findRequiredViewAsType(source, R.id.connection_text, "field 'connectionText'", TextView.class);
    target.mapImage = finder.findRequiredViewAsType(source, R.id.map_image, "field 'mapImage'", ImageView.class);
    target.locationIndicatorCircleImage = finder.findRequiredViewAsType(source, R.id.location_indicator_circle_image, "field 'locationIndicatorCircleImage'", ImageView.class);
    target.locationIndicatorDotImage = finder.findRequiredViewAsType(source, R.id.location_indicator_dot_image, "field 'locationIndicatorDotImage'", ImageView.class);
    target.serverCityText = finder.findRequiredViewAsType(source, R.id.server_city_text, "field 'serverCityText'", TextView.class);
    target.serverCountryText = finder.findRequiredViewAsType(source, R.id.server_country_text, "field 'serverCountryText'", TextView.class);
    target.connectingImage = finder.findRequiredViewAsType(source, R.id.connecting_image, "field 'connectingImage'", ImageView.class);
    target.connectButton = finder.findRequiredViewAsType(source, R.id.connect_button, "field 'connectButton'", Button.class);
    target.locationLayout = finder.findRequiredViewAsType(source, R.id.select_location_layout, "field 'locationLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A cleared binding is marked by a null target, so calling unbind twice fails here instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.toolbar = null;
    target.connectionText = null;
    target.mapImage = null;
    target.locationIndicatorCircleImage = null;
    target.locationIndicatorDotImage = null;
    target.serverCityText = null;
    target.serverCountryText = null;
    target.connectingImage = null;
    target.connectButton = null;
    target.locationLayout = null;

    this.target = null;
  }
}
