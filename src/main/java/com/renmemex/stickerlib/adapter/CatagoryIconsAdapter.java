package com.renmemex.stickerlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renmemex.stickerlib.R;
import com.renmemex.stickerlib.model.MasterCategory;

/**
 * The category strip: each category's icon; a tap reports the category's position.
 */
public class CatagoryIconsAdapter extends RecyclerView.Adapter<CatagoryIconsAdapter.IconViewHolder> {
    private final MasterCategory[] categories;
    private final Context context;
    private CatagoryIconsClickListner listner;

    public interface CatagoryIconsClickListner {
        void catagoryIconClicked(int position);
    }

    public CatagoryIconsAdapter(MasterCategory[] categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    public void setOnClickListner(CatagoryIconsClickListner listner) {
        this.listner = listner;
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sticker_category_icon_item, parent, false);
        final IconViewHolder holder = new IconViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listner != null) {
                    listner.catagoryIconClicked(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, int position) {
        StickerImageTask.show(holder.icon, categories[position].getIcon_url());
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.length;
    }

    static class IconViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;

        IconViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.sticker_category_icon);
        }
    }
}
