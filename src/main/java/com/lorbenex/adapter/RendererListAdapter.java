/*
 * Lists Renderer entries by friendly name with an icon, and highlights the one whose uuid matches
 * the string saved under PRF_SELECTED_RENDER_UUID in the default shared preferences. When the list
 * passed in is empty, the constructor adds a local-device entry to that same list, so the caller's
 * list changes too. Each row reads the preference every time it is bound, and the adapter never
 * writes it. A tap rebinds the tapped row and passes its Renderer to ItemListener. When nothing
 * has been saved, the default is LOCAL_RENDERER, so the local-device row is highlighted.
 */
package com.lorbenex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeza.dlnasdk.Renderer;
import com.lorbenex.R;
import com.lorbenex.utils.AppConstance;

import java.util.ArrayList;

public class RendererListAdapter extends RecyclerView.Adapter {

    private ArrayList<Renderer> mRendererItems;
    private RendererListAdapter.ItemListener mListener;
    private Context context;

    /**
     * rendererItems must not be null; it is kept and changed in place, not copied.
     */
    public RendererListAdapter(Context context, ArrayList<Renderer> rendererItems, RendererListAdapter.ItemListener listener) {
        mRendererItems = rendererItems;
        mListener = listener;
        this.context = context;
        if(mRendererItems.size() == 0) {
            //If there are no renderer items add a Dummy Local device item, this represents the local device
            mRendererItems.add(new Renderer(AppConstance.LOCAL_RENDERER, "Local Device","this device", "",""));
        }
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        ImageView renderIcon;


        ViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.renderer_friendly_name);
            renderIcon = itemView.findViewById(R.id.renderer_icon);
        }

        void setData(Renderer renderer) {
            textView.setText(renderer.friendlyName);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // With no saved value, the default LOCAL_RENDERER makes the local-device entry the
            // highlighted one.
            String selectedUUID = sharedPreferences.getString(AppConstance.PRF_SELECTED_RENDER_UUID, AppConstance.LOCAL_RENDERER);

            // The selected row uses colorPrimary for both text and icon tint, with the highlighted
            // cast icon.
            if(renderer.uuid.equals(selectedUUID)) {
                textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                renderIcon.setImageDrawable(getRendererIcon(renderer, true));
                renderIcon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
            }
            else {
                // Unselected rows use the theme's textColorPrimary for both text and icon tint; white
                // is the fallback.
                TypedValue typedValue = new TypedValue();
                TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.textColorPrimary } );
                int textColor = a.getColor(0, Color.WHITE);
                textView.setTextColor(textColor);
                renderIcon.setImageDrawable(getRendererIcon(renderer, false));
                renderIcon.setColorFilter(textColor);
                // Returns the TypedArray once the colour has been read, as TypedArray requires.
                a.recycle();
            }
        }

        private Drawable getRendererIcon(Renderer renderer, boolean selected) {
            // A null or LOCAL_RENDERER uuid always gets the phone icon, selected or not; other
            // devices get tv_cast, or tv_cast_sel_list when selected.
            if (renderer.uuid == null || renderer.uuid.equals(AppConstance.LOCAL_RENDERER))
                return context.getDrawable(R.drawable.phone);

            return context.getDrawable(selected ? R.drawable.tv_cast_sel_list : R.drawable.tv_cast);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                final Renderer item = mRendererItems.get(getAdapterPosition());
                // The rebind runs on a later layout pass, after the listener returns, so setData
                // then reads any preference the listener has saved by that time.
                notifyItemChanged(getAdapterPosition());
                mListener.onItemClick(item);
            }
        }
    }


    // Define the listener interface
    public interface ItemListener {
        /**
         * Receives the Renderer of the tapped row.
         */
        void onItemClick(Renderer renderer);
    }


    @Override
    public RendererListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView = inflater.inflate(R.layout.renderer_list_item, parent, false);

        return new RendererListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final Renderer devItem = mRendererItems.get(position);

        // The cast holds because onCreateViewHolder creates only this ViewHolder type.
        RendererListAdapter.ViewHolder vh = (RendererListAdapter.ViewHolder) viewHolder;

        vh.setData(devItem);
    }

    @Override
    public int getItemCount() {
        return mRendererItems.size();
    }
}
