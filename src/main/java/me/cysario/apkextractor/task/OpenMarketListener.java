package me.cysario.apkextractor.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import me.cysario.apkextractor.R;

/**
 * 打开系统商店
 */
public final class OpenMarketListener implements View.OnClickListener {
    final Context context;

    public OpenMarketListener(Context context) {
        super();
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // Searches the store for the file_manager string, which appendQueryParameter encodes.
        // startActivity throws ActivityNotFoundException when nothing handles market: URIs.
        Uri searchUri = Uri.parse("market://search").buildUpon()
                .appendQueryParameter("q", context.getString(R.string.file_manager)).build();
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(searchUri));
    }
}
