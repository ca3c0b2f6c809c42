/*
 * Fills the six view fields of an AppHolder from its inflated row layout and clears them again.
 * ButterKnife calls bind when the holder is created and unbind to drop the references. Every
 * lookup is required, so a layout missing one of the ids fails at bind time.
 */
package me.cysario.apkextractor.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import me.cysario.apkextractor.R;

// ButterKnife finds this binder through the holder's class name.
public class Adapter$AppHolder$$ViewBinder implements ViewBinder<Adapter.AppHolder> {
    @Override
    public void bind(Finder finder, final Adapter.AppHolder target, Object source) {
        // Each view is looked up by id and then cast to its field's type. The quoted field name is
        // only used in the error thrown when the view is missing or has the wrong type.
        target.mIcon = (ImageView) finder.castView(
                (View) finder.findRequiredView(source, R.id.icon, "field 'mIcon'"),
                R.id.icon, "field 'mIcon'");
        target.mShare = (ImageView) finder.castView(
                (View) finder.findRequiredView(source, R.id.share, "field 'mShare'"),
                R.id.share, "field 'mShare'");
        target.mName = (TextView) finder.castView(
                (View) finder.findRequiredView(source, R.id.name, "field 'mName'"),
                R.id.name, "field 'mName'");
        target.mPackageName = (TextView) finder.castView(
                (View) finder.findRequiredView(source, R.id.package_name, "field 'mPackageName'"),
                R.id.package_name, "field 'mPackageName'");
        target.mData = (TextView) finder.castView(
                (View) finder.findRequiredView(source, R.id.data, "field 'mData'"),
                R.id.data, "field 'mData'");
        target.mOverlay = (View) finder.findRequiredView(source, R.id.overlay, "field 'mOverlay'");
    }

    @Override
    public void unbind(Adapter.AppHolder target) {
        // Nulling every field lets the row views be released. The holder's view fields stay null
        // until bind runs again.
        target.mIcon = null;
        target.mShare = null;
        target.mName = null;
        target.mPackageName = null;
        target.mData = null;
        target.mOverlay = null;
    }
}
