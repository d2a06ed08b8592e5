/*
 * Binds MainActivity's optional mEmpty field to the view with the platform's android.R.id.empty
 * id, leaving it null when the layout has none, and clears the field on unbind.
 */
package uk.co.gardaza.btlescan.activities;

import android.view.View;

import butterknife.ButterKnife;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findOptionalView(source, android.R.id.empty, null);
    target.mEmpty = view;
  }

  @Override public void unbind(T target) {
    target.mEmpty = null;
  }
}
