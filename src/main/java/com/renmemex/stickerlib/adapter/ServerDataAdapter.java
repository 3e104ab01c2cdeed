package com.renmemex.stickerlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renmemex.stickerlib.R;
import com.renmemex.stickerlib.model.StickerItem;

/**
 * The sticker cells: one sticker image each.
 */
public class ServerDataAdapter extends RecyclerView.Adapter<ServerDataAdapter.StickerViewHolder> {
    private final StickerItem[] stickerItems;
    private final Context context;

    public ServerDataAdapter(StickerItem[] stickerItems, Context context) {
        this.stickerItems = stickerItems;
        this.context = context;
    }

    @NonNull
    @Override
    public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sticker_item, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
        StickerImageTask.show(holder.stickerImage, stickerItems[position].getActualitem_url());
    }

    @Override
    public int getItemCount() {
        return stickerItems == null ? 0 : stickerItems.length;
    }

    static class StickerViewHolder extends RecyclerView.ViewHolder {
        final ImageView stickerImage;

        StickerViewHolder(View itemView) {
            super(itemView);
            stickerImage = itemView.findViewById(R.id.sticker_image);
        }
    }
}
