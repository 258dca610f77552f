/*
 * Static helpers that convert dp to pixels, space out RecyclerView grid items, read a local media
 * file's duration and look up a drawable by name. Each takes the Context it needs.
 */
package com.lorbenex.utils;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

public class CommonUtils {
    /**
     * Rounds to the nearest pixel, while convertDipToPixels truncates: at density 1.5, 3 dp gives
     * 5 here and 4 there.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int convertDipToPixels(Context context, float dipsValue) {
        return (int) (dipsValue * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Splits spacing per column so every inner gap is the same. Example with 3 columns, spacing 30
     * and includeEdge: left/right insets are 30/10, 20/20 and 10/30, so each inner gap is 10+20=30
     * and the outer edges are also 30.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount, spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                // With edges, the first row also gets top spacing and every row gets bottom
                // spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same 3-column case gives 0/20, 10/10 and 20/0: inner gaps are
                // still 30 and the outer sides are flush. Only rows after the first get a top gap.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Returns the duration in milliseconds as given by the file's metadata. A source that cannot
     * be opened, or a missing duration, throws to the caller. The retriever is released in both
     * cases.
     */
    public static long getLocalVideoDuration(Context mContext, String url) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mContext, Uri.parse(url));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(time);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        return duration;
    }

    public static int getIconRes(Context context, String icon, String drawable) {

        int iconResource = android.R.drawable.sym_def_app_icon;
        if (context != null) {
            // getIdentifier returns 0 when no resource with that name and type exists in this
            // package, which falls back to the system default icon; a null context also yields it.
            iconResource = context.getResources().getIdentifier(icon, drawable, context.getPackageName());
            if (iconResource == 0) {
                iconResource = android.R.drawable.sym_def_app_icon;
            }
        }
        return iconResource;
    }

}
